/*
 * Downloads one file over HTTP into an app-chosen directory, retrying failed attempts and resuming
 * from a partial file, and reports success only after the file's length and MD5 match. The
 * constructor runs the whole retry loop on the calling thread. Each attempt calls download, whose
 * status code decides whether to sleep and retry, count a verification failure, or stop and report
 * a finish code to the listener. Attempts share three pieces of state: the progressPrefs bundle
 * holds the expected total length under the URL key, and that entry selects the resume path;
 * info.retryCount is the attempt budget; the cancelled flag is polled by the copy loops.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.util.FileDirs;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.UrlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class DownloadTask {

	/**
	 * Fixed texts used as header names and values, a file-name suffix and exception messages; the
	 * static initializer fills the array once with all 25 entries before any instance uses it.
	 */
	private static final String[] strings;

	/**
	 * Maps a download URL to the total byte count it expects. A positive entry means a previous
	 * attempt began writing, so download appends from the current file size instead of starting
	 * over. The entry is removed on success, and whenever the server's answer cannot be reconciled
	 * with it.
	 */
	private Bundle progressPrefs;

	ProgressHandler handler = null;

	/**
	 * Written on each buffer copied during a transfer, together with totalBytes, so the
	 * ProgressHandler built with this task can see progress; on a resumed transfer it counts the
	 * bytes already on disk too.
	 */
	long downloadedBytes = 0L;

	long totalBytes = 0L;

	/**
	 * Set by callers to stop a transfer; the copy loops check it before each buffer write, and the
	 * constructor sets it itself once it finishes, for any outcome.
	 */
	public boolean cancelled = false;

	/**
	 * Runs every attempt before returning, so it blocks the caller for the full download,
	 * including 3-second sleeps. It reports onDownloadFinished(1) on cancel. It reports 2 when the
	 * retry budget hits zero, after three verification failures, or on an unrecoverable error, and
	 * 3 on a 404. On success the listener hears only onDownloadSuccess from download.
	 */
	public DownloadTask(Context context, DownloadInfo info, Bundle bundle, DownloadListener downloadListener, int maxRetryCount) {
		Logger.verbose();
		cancelled = false;
		progressPrefs = bundle;
		handler = new ProgressHandler(this, context.getMainLooper(), downloadListener);
		// Schedules the first progress message 2 seconds out; every exit path below clears the
		// handler's queue so no progress message arrives after the finish callback.
		handler.sendEmptyMessageDelayed(0, 2000L);
		// The loop runs only while the static initializer has completed; i counts attempts whose
		// file failed the length or MD5 check.
		for (int i = 0; ready;) {
			if (cancelled) {
				Logger.debug();

				handler.removeCallbacksAndMessages(null);

				downloadListener.onDownloadFinished(1);
				return;
			}
			// The budget is checked for exactly zero, so a task entering with -1 (not yet sized)
			// is allowed to make its first attempt.
			if (info.retryCount == 0) {
				Logger.warn();

				if (downloadListener != null) {
					cancelled = true;

					DownloadService.downloads.remove(info);

					handler.removeCallbacksAndMessages(null);

					downloadListener.onDownloadFinished(2);
				}
				return;
			}
			// Three verification failures end the task even if retries remain, to avoid
			// downloading a corrupt source indefinitely.
			if (i >= 3) {
				Logger.warn();

				if (downloadListener != null) {
					cancelled = true;

					DownloadService.downloads.remove(info);

					handler.removeCallbacksAndMessages(null);

					downloadListener.onDownloadFinished(2);
				}
				return;
			}

			int j = download(context, downloadListener, info);

			// Every attempt costs one unit of the budget whatever its outcome; download may have
			// just replaced the budget from the content length, and this decrement applies after
			// that.
			info.retryCount--;

			// Codes -1 (I/O error) and 0 (bad or missing response, or progress entry reset) are
			// treated as transient: wait 3 seconds and loop for another attempt.
			if (j == -1) {
				Logger.info();
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ex) {

				}

			} else if (j == 0) {
				Logger.info();

				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ex) {

				}

			} else if (j == 1) {
				Logger.info();

				handler.removeCallbacksAndMessages(null);

				cancelled = true;
				return;

			} else if (j == 2) {
				// Code 2 means the file was downloaded or found but failed verification and was
				// deleted, so the next attempt starts from an empty file.
				Logger.info();

				i++;

			} else if (j == -3) {
				// A 404 is final: the download is dropped from DownloadService.downloads and
				// reported with code 3, which isTerminalState also recognizes.
				cancelled = true;

				DownloadService.downloads.remove(info);

				handler.removeCallbacksAndMessages(null);

				downloadListener.onDownloadFinished(3);
				return;

			} else {
				// Any other code, in practice -2, is treated as unrecoverable and reported as code
				// 2 with no further attempts.
				Logger.info();

				cancelled = true;

				DownloadService.downloads.remove(info);

				handler.removeCallbacksAndMessages(null);

				downloadListener.onDownloadFinished(2);
				return;
			}
		}
		Logger.debug();

		handler.removeCallbacksAndMessages(null);

		cancelled = true;

		downloadListener.onDownloadFinished(1);
	}

	/**
	 * Derives the attempt budget from the expected size in 10485760-byte units. Below one unit it
	 * gives 10, above five it gives 50, otherwise ten per unit, then adds 10% and truncates.
	 * Example: 31457280 bytes gives 3 units, which gives 30, which gives 33. The result always
	 * lies between 11 and 55.
	 */
	private static int computeRetryCount(long fileSize) {
		int retryCount;

		long fileSizeInMB = fileSize / 10485760L;

		if (fileSizeInMB < 1L) {
			retryCount = 10;
		} else if (fileSizeInMB > 5L) {
			retryCount = 50;
		} else {
			retryCount = (int) (fileSizeInMB * 10L);
		}

		return (int) (retryCount * 1.1);
	}

	/**
	 * 下载是否出错 -1:IO错误，0:网络请求错误，1:成功，2:MD5验证错误 ，-2:其他错误 -3：404错误
	 */
	private int download(Context context, DownloadListener downloadListener, DownloadInfo info) {

		String url = info.getUrl();
		String customMd5 = info.getMd5();

		String folderPath = "";
		String fileName = "";

		// The flags on info pick both directory and file name; if none is set, folderPath stays
		// empty and the check below rejects the request with -2.
		if (info.isDataDir()) { // 存放到 data
			folderPath = FileDirs.getDataDir(context);
			fileName = info.name + strings[21];
		} else if (info.isCacheDir()) {// cache
			folderPath = FileDirs.getCacheDir(context);
			fileName = info.name;
		} else if (info.isSpecifiedDir()) {// 自定义下载目录
			folderPath = FileDirs.getCustomDir(context, info.name);
			fileName = info.name + UrlUtil.getSuffix(info.getUrl());
		}
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(fileName)) {

			Logger.error();
			return -2;
		}

		Logger.debug();

		File folder = new File(folderPath);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}

		// A positive stored length means a previous attempt got as far as the response headers, so
		// the else-branch resumes; -1 or no entry means a fresh start.
		long totalBytes = progressPrefs.getLong(url, -1L);

		if (totalBytes <= 0L) {
			// 全新下载

			File file = new File(folderPath, fileName);
			// No stored length and no usable local file: fetch the whole body from the beginning.
			if ((!file.exists()) || (file.length() <= 0L)) {
				Logger.verbose();

				InputStream in = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				HttpEntity entity = null;

				// An offset of -1 leaves out the range header, asking for the full body.
				HttpGet httpGet = createHttpGet(url, -1L);
				DefaultHttpClient defaultHttpClient = createHttpClient();
				try {
					// 发起GET请求
					HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
					if (httpResponse != null) {
						int responseCode = httpResponse.getStatusLine().getStatusCode();
						if (responseCode == HttpStatus.SC_OK) { // 服务器返回正确
							entity = httpResponse.getEntity(); // 用于获取到服务器返回的数据，
						} else {
							if (responseCode == HttpStatus.SC_NOT_FOUND) { // NOT FOUND
								Logger.info();

								return -3; // error
							}

							Logger.warn();

							return -2; // error
						}
					} else {
						Logger.warn();
						return 0; // error
					}

					if (entity.isStreaming()) { // 网络数据的下载

						long contentLength = getContentLength(httpResponse);
						// The expected length is recorded before any byte is written, so if this
						// attempt fails midway the next one takes the resume path with this total.
						progressPrefs.putLong(url, contentLength);
						// The budget is re-derived from the real size, overriding whatever count
						// the task started with.
						info.retryCount = computeRetryCount(contentLength);

						in = entity.getContent();

						if (in != null) {
							bis = new BufferedInputStream(in);
							// Any stale bytes are discarded so the new body is written from offset
							// 0.
							file.delete();
							file.createNewFile();

							fos = new FileOutputStream(file);
							bos = new BufferedOutputStream(fos);

							long downloadedLength = 0L;
							int count = 0;
							// 将数据写到本地文件
							byte[] buffers = new byte[1024];
							while ((count = bis.read(buffers)) != -1) {

								if (cancelled) {
									Logger.warn();
									throw new DownloadException(strings[19]);
								}
								bos.write(buffers, 0, count);
								downloadedLength += count;

								// 更新进度条
								this.downloadedBytes = downloadedLength;

								this.totalBytes = contentLength;
							}

							bos.flush();

							// Success needs both an exact byte count and an MD5 match via
							// FileVerifier; the stored length is then cleared so a later task with
							// this URL starts fresh.
							if ((file.length() == contentLength) && (FileVerifier.checkMd5(customMd5, file))) {

								progressPrefs.remove(url);

								if (downloadListener != null) {
									downloadListener.onDownloadSuccess(file.getAbsolutePath(), false);
								}
							} else {
								Logger.warn();

								// A failed check deletes the file and returns 2 so the constructor
								// counts it; if the delete fails the task gives up with -2, since
								// a retry would find the same bad file.
								if (!file.delete()) {
									Logger.error();

									return -2;
								}
								return 2; // error
							}
						} else {
							Logger.warn();
							return 0; // error
						}
					} else {
						Logger.error();
						return -2; // error

					}
					return 1; // success

				} catch (NumberFormatException e) {
					Logger.fatal();
					return -2; // error
				} catch (ClientProtocolException e) {
					Logger.fatal();
					return -2; // error
				} catch (IllegalStateException e) {
					Logger.fatal();
					return -2; // error
				} catch (FileNotFoundException e) {
					Logger.fatal();
					return -2; // error
				} catch (IOException e) {
					// Only IOException maps to -1 and is retried after a pause; every other caught
					// failure, including a cancel raised as DownloadException, maps to -2 and ends
					// the task.
					Logger.ioError();
					return -1; // error
				} catch (DownloadException e) {
					Logger.downloadError();
					return -2; // error

				} finally {
					closeStreams(in, bis, fos, bos, entity);
					defaultHttpClient.getConnectionManager().shutdown();
				}
			} else if (file.length() > 0L) {
				// A non-empty file with no stored length may already be complete: a plain GET is
				// used only to learn the server's length, and the body is never read.
				HttpGet httpGet = createHttpGet(url, -1L);
				DefaultHttpClient defaultHttpClient = createHttpClient();
				try {
					totalBytes = getContentLength(defaultHttpClient.execute(httpGet));

					// The second argument to onDownloadSuccess is true only here, where an
					// existing file was reused without transferring it.
					if ((file.length() == totalBytes) && (FileVerifier.checkMd5(customMd5, file))) {
						Logger.info();

						if (downloadListener != null) {
							downloadListener.onDownloadSuccess(file.getAbsolutePath(), true);
						}
						return 1; // success
					}
					Logger.debug();
					// A mismatched existing file is deleted and 2 returned, so the next attempt
					// takes the fresh-download path above.
					if (!file.delete()) {
						Logger.error();
						return -2; // error
					}
					// 重来
					return 2; // error

				} catch (ClientProtocolException e) {
					Logger.fatal();
					return -2; // error
				} catch (IOException e) {
					Logger.ioError();
					return -1; // error
				} catch (DownloadException e) {
					Logger.downloadError();
					return -2; // error
				} finally {
					defaultHttpClient.getConnectionManager().shutdown();
				}
			} else { // length小于等于0

				Logger.error();
				return -2; // error
			}
		} else {
			Logger.debug();
			// 续传

			long existFileSize = 0L;
			long fileLength = 0L;
			// The resume offset is the current file size; if the file vanished, an empty one is
			// created and the range starts at 0.
			File file = new File(folderPath, fileName);

			if (file.exists()) {
				Logger.verbose();

				fileLength = file.length();
				existFileSize = fileLength;
			} else {
				Logger.verbose();
				try {
					file.createNewFile();
				} catch (IOException e) {
					Logger.fatal();
					return -2; // error
				}
			}

			Logger.debug();

			// -1 marks a task that has not yet been sized in this run, so the budget is computed
			// from the stored total instead of the response.
			if (info.retryCount == -1) { // 刚刚启动

				Logger.info();
				info.retryCount = computeRetryCount(totalBytes);
			}
			// The range header asks only for the bytes after those already on disk.
			HttpGet httpGet = createHttpGet(url, existFileSize);
			DefaultHttpClient defaultHttpClient = createHttpClient();
			InputStream in = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			HttpEntity entity = null;
			// 往服务器去请求资源
			try {

				HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
				if (httpResponse != null) {
					int responseCode = httpResponse.getStatusLine().getStatusCode();
					// Both 200 and 206 are accepted here; the length check below rejects a
					// full-body 200 whose size does not add up.
					if ((responseCode == HttpStatus.SC_OK) || (responseCode == HttpStatus.SC_PARTIAL_CONTENT)) { // 服务器返回正确
						entity = httpResponse.getEntity(); // 用于获取到服务器返回的数据，
					} else if (responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) { // Requested range not satisfiable

						Logger.error();

						// A 416 means the stored offset no longer fits the resource, so the stored
						// length and partial file are dropped and 0 returned; the next attempt
						// then starts fresh.
						progressPrefs.remove(url);
						if (!file.delete()) {
							Logger.error();
						}

						return 0; // error
					} else {
						if (responseCode == HttpStatus.SC_NOT_FOUND) { // NOT FOUND

							Logger.info();

							return -3; // error
						}

						Logger.warn();

						return -2; // error

					}
				} else {
					Logger.warn();
					return 0; // error
				}

				if (entity.isStreaming()) { // 网络数据的下载

					// The response length plus the bytes on disk must equal the stored total.
					// Example: stored 1000, file 400, response 600 gives 1000, so append. A server
					// that ignored the range and sent all 1000 gives 1400, which is rejected.
					long calculatedTotalLength = getContentLength(httpResponse) + existFileSize;
					if (calculatedTotalLength == totalBytes) {

						// 获取到返回的数据
						in = entity.getContent();

						if (in != null) {
							bis = new BufferedInputStream(in);
							// Opened in append mode so the new bytes follow the existing partial
							// data.
							fos = new FileOutputStream(file, true);
							bos = new BufferedOutputStream(fos);

							// 将数据写到本地文件
							int count;
							byte[] buffers = new byte[1024];
							while ((count = bis.read(buffers)) != -1) {

								if (cancelled) {
									Logger.warn();
									throw new DownloadException(strings[19]);
								}
								bos.write(buffers, 0, count);
								fileLength += count;

								// 更新进度条
								downloadedBytes = fileLength;
								// The local totalBytes shadows the field; this copies the stored
								// total into the field read for progress.
								this.totalBytes = totalBytes;
							}
							bos.flush();

							Logger.info();
							if ((file.length() == totalBytes) && (FileVerifier.checkMd5(customMd5, file))) {
								progressPrefs.remove(url);

								if (downloadListener != null) {
									downloadListener.onDownloadSuccess(file.getAbsolutePath(), false);
								}
							} else {
								Logger.warn();
								if (!file.delete()) {
									Logger.error();

									return -2; // error
								}
								return 2; // error
							}
						} else {
							Logger.warn();
							return 0; // error
						}
						return 1; // success
					}
					Logger.error();
					// On a length mismatch, the stored total and partial file are discarded so the
					// next attempt restarts from zero rather than appending to data that may not
					// match.
					progressPrefs.remove(url);

					if (!file.delete()) {
						Logger.error();
					}
					return 0; // error
				} else {
					Logger.error();
					return -2; // error
				}

			} catch (NumberFormatException e) {
				Logger.fatal();
				return -2; // error
			} catch (ClientProtocolException e) {
				Logger.fatal();
				return -2; // error
			} catch (IllegalStateException e) {
				Logger.fatal();
				return -2; // error
			} catch (FileNotFoundException e) {
				Logger.fatal();
				return -2; // error
			} catch (IOException e) {
				Logger.ioError();
				return -1; // error
			} catch (DownloadException e) {
				Logger.downloadError();
				return -2; // error

			} finally {

				// Runs on every return and exception path, so streams and the connection are
				// released even after a cancel.
				closeStreams(in, bis, fos, bos, entity);
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Reads the first response header named by strings[4] and parses it as a long. It throws
	 * DownloadException when the header is absent or the value is zero or negative. A non-numeric
	 * value raises NumberFormatException, which download maps to -2.
	 */
	private static long getContentLength(HttpResponse httpResponse) throws DownloadException {
		Header lenHeader = httpResponse.getFirstHeader(strings[4]);
		if (lenHeader == null) {
			throw new DownloadException(strings[3]);
		}
		long totalBytes = Long.parseLong(lenHeader.getValue());
		if (totalBytes <= 0L) {
			throw new DownloadException(strings[3]);
		}
		return totalBytes;
	}

	private static HttpGet createHttpGet(String url, long existFileSize) {
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(strings[7], strings[11]);
		httpGet.addHeader(strings[10], strings[9]);

		// Any non-negative offset, including 0, adds the range header built from strings[8] and
		// the offset; only a negative offset leaves it out.
		if (existFileSize >= 0L) {
			StringBuilder rangeBuilder = new StringBuilder(strings[8]);
			rangeBuilder.append(existFileSize).append("");

			httpGet.addHeader(strings[6], rangeBuilder.toString());
		}
		return httpGet;
	}

	/**
	 * Each attempt gets its own client, set to HTTP/1.1 with Nagle disabled and 30-second connect
	 * and read timeouts. Its connection manager is shut down when the attempt ends.
	 */
	private static DefaultHttpClient createHttpClient() {

		HttpParams httpParams = new BasicHttpParams();

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, strings[5]);

		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		return new DefaultHttpClient(httpParams);
	}

	/**
	 * The buffered output is closed before the raw file stream so its pending bytes reach the file
	 * first. Each close ignores its own IOException so the later ones still run. The entity is
	 * consumed last to release the connection.
	 */
	private static void closeStreams(InputStream in, BufferedInputStream bis, FileOutputStream fos, BufferedOutputStream bos, HttpEntity entity) {

		if (bos != null) {
			try {
				bos.close();
			} catch (IOException e) {
			}
		}

		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * True for finish codes 2 (gave up) and 3 (not found), false for 1, which the constructor uses
	 * for cancel.
	 */
	public static boolean isTerminalState(int state) {
		return 2 == state || 3 == state;
    }

	/**
	 * Set by the static initializer only after strings is assigned; the constructor's attempt loop
	 * does not run while it is false.
	 */
	public static boolean ready = false;
	static {
		// Fills the 25 entries in order. Each pass loads one encoded entry into STR_LIST,
		// XOR-decodes it in place and stores it at index. It then moves state and index one step
		// forward and restarts the outer loop.
		String STR_LIST = "";
		int NUM_STRINGS = 25;
		String[] decodedStrings = new String[NUM_STRINGS];
		int index = 0;
		// State starts at -1, which falls to the default case, storing index 0. States 0 through
		// 22 store index 1 through 23. State 23 stores index 24 and publishes the array.
		int state = -1;
		outer:
		while (true) {
			char[] charArray = STR_LIST.toCharArray();
			int len = charArray.length;
			int x = 0;
			// when set, the end of the string is checked before the next character is decoded
			boolean checkDone = len > 1;
			// Alternates between decoding one character and checking whether the end is reached;
			// an entry of length 0 is stored at once, with nothing decoded.
			while (true) {
				if (!checkDone && len > 0) {
					int book = x;
					char[] chars = charArray;
					while (true) {
						char ch = chars[x];
						char c;
						// The key character is chosen by position modulo 5, so the key repeats
						// every five characters.
						switch (book % 5) {
							case 0:
								c = ' ';
								break;
							case 1:
								c = 'E';
								break;
							case 2:
								c = 'C';
								break;
							case 3:
								c = '2';
								break;
							default:
								c = '\'';
								break;
						}
						chars[x] = (char) (c ^ ch);
						x = book + 1;
						if (len != 0) {
							break;
						}
						chars = charArray;
						book = x;
						x = len;
					}
					checkDone = true;
					continue;
				}
				// Once every character is decoded, the entry is interned and stored, and the state
				// switch chooses the next slot.
				if (len <= x) {
					String decrypted_str = new String(charArray).intern();
					switch (state) {
						case 0:
							decodedStrings[index] = decrypted_str;
							index = 2;
							STR_LIST = "";
							state = 1;
							continue outer;
						case 1:
							decodedStrings[index] = decrypted_str;
							index = 3;
							STR_LIST = "";
							state = 2;
							continue outer;
						case 2:
							decodedStrings[index] = decrypted_str;
							index = 4;
							STR_LIST = "";
							state = 3;
							continue outer;
						case 3:
							decodedStrings[index] = decrypted_str;
							index = 5;
							STR_LIST = "";
							state = 4;
							continue outer;
						case 4:
							decodedStrings[index] = decrypted_str;
							index = 6;
							STR_LIST = "";
							state = 5;
							continue outer;
						case 5:
							decodedStrings[index] = decrypted_str;
							index = 7;
							STR_LIST = "";
							state = 6;
							continue outer;
						case 6:
							decodedStrings[index] = decrypted_str;
							index = 8;
							STR_LIST = "";
							state = 7;
							continue outer;
						case 7:
							decodedStrings[index] = decrypted_str;
							index = 9;
							STR_LIST = "";
							state = 8;
							continue outer;
						case 8:
							decodedStrings[index] = decrypted_str;
							index = 10;
							STR_LIST = "";
							state = 9;
							continue outer;
						case 9:
							decodedStrings[index] = decrypted_str;
							index = 11;
							STR_LIST = "";
							state = 10;
							continue outer;
						case 10:
							decodedStrings[index] = decrypted_str;
							index = 12;
							STR_LIST = "";
							state = 11;
							continue outer;
						case 11:
							decodedStrings[index] = decrypted_str;
							index = 13;
							STR_LIST = "";
							state = 12;
							continue outer;
						case 12:
							decodedStrings[index] = decrypted_str;
							index = 14;
							STR_LIST = "";
							state = 13;
							continue outer;
						case 13:
							decodedStrings[index] = decrypted_str;
							index = 15;
							STR_LIST = "";
							state = 14;
							continue outer;
						case 14:
							decodedStrings[index] = decrypted_str;
							index = 16;
							STR_LIST = "";
							state = 15;
							continue outer;
						case 15:
							decodedStrings[index] = decrypted_str;
							index = 17;
							STR_LIST = "";
							state = 16;
							continue outer;
						case 16:
							decodedStrings[index] = decrypted_str;
							index = 18;
							STR_LIST = "";
							state = 17;
							continue outer;
						case 17:
							decodedStrings[index] = decrypted_str;
							index = 19;
							STR_LIST = "";
							state = 18;
							continue outer;
						case 18:
							decodedStrings[index] = decrypted_str;
							index = 20;
							STR_LIST = "";
							state = 19;
							continue outer;
						case 19:
							decodedStrings[index] = decrypted_str;
							index = 21;
							STR_LIST = "";
							state = 20;
							continue outer;
						case 20:
							decodedStrings[index] = decrypted_str;
							index = 22;
							STR_LIST = "";
							state = 21;
							continue outer;
						case 21:
							decodedStrings[index] = decrypted_str;
							index = 23;
							STR_LIST = "";
							state = 22;
							continue outer;
						case 22:
							decodedStrings[index] = decrypted_str;
							index = 24;
							STR_LIST = "";
							state = 23;
							continue outer;
						case 23:
							decodedStrings[index] = decrypted_str;
							// The array is published and the ready flag raised only after the last
							// slot is filled, so no instance runs with a partly filled table.
							strings = decodedStrings;
							ready = true;
							break outer;
						default:
							decodedStrings[index] = decrypted_str;
							index = 1;
							STR_LIST = "";
							state = 0;
							continue outer;
					}
				}
				checkDone = false;
			}
		}
	}
}
