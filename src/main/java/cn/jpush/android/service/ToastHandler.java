/*
 * Handler on the context's main looper that shows a long toast with one fixed text for every
 * message it receives, whatever the message holds.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler
{
    /**
     * Built once in the static initializer, so every toast shows the same text.
     */
    private static final String toastText;
    final DownloadService service;
    private Context context;
    
    public ToastHandler(final DownloadService service, final Context context) {
        // Using the context's main looper makes handleMessage, and so the toast, run on the main
        // thread even when messages are sent from another thread.
        super(context.getMainLooper());
        this.service = service;
        this.context = context;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);
        Toast.makeText(this.context, ToastHandler.toastText, Toast.LENGTH_LONG).show();
    }
    
    // decode the obfuscated toast text
    static {
        // Each character is XORed with a key that repeats every five positions.
        final char[] charArray = "".toCharArray();
        final int length = charArray.length;
        int n = 0;
        while (length > n) {
            int value;
            switch (n % 5) {
                case 0: {
                    value = 30;
                    break;
                }
                case 1: {
                    value = 37;
                    break;
                }
                case 2: {
                    value = 109;
                    break;
                }
                case 3: {
                    value = 10;
                    break;
                }
                default: {
                    value = 20;
                    break;
                }
            }
            charArray[n] = (char)(value ^ charArray[n]);
            n++;
        }
        toastText = new String(charArray).intern();
    }
}
