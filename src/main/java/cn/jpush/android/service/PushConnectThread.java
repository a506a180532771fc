/*
 * Runs one push connection cycle on its own thread against the PushService it was given. It closes
 * any handle left in the service, opens and connects a new one, and then either marks login ready
 * or registers. If a uid is known, it reports the login; on success it loops receiving pushes
 * until stopped or until the receive call fails. reportConnection hashes the static login key and
 * sends it with a packed version number. It then reads the server time out of the reply and adds
 * this attempt's outcome and latency to a ConnectionStats row. The exit paths close a nonzero
 * handle and call onDisconnected.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.ConnectionStats;
import cn.jpush.android.data.ConnectionStatsDb;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PrefsUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushConnectThread extends Thread {
	private static final String[] stringTable;
	final PushService service;
	/**
	 * Checked before each receive; volatile so that a write from another thread is seen by the
	 * loop in run.
	 */
	private volatile boolean stopRequested = false;  
	/**
	 * Starts true and is set false only after the receive loop in run has ended.
	 */
	boolean receiving = true;
	
	public PushConnectThread(PushService service){
		this.service = service;
	}
	
	/**
	 * Returns the login call's code: run treats 0 and 9999 as success, other positive values as
	 * rejection and negatives (such as -1 here when there is no handle) as a cause to reconnect.
	 */
	private int reportConnection() throws NoSuchAlgorithmException {
		int bodyLength = 0;
		MessageDigest digest = MessageDigest.getInstance(stringTable[15]);		
		byte[] devInfoBytes = digest.digest(PushService.loginKey.getBytes());  
		// The buffer is sized for two characters per digest byte, each byte being formatted
		// separately.
		StringBuilder devInfoBuff = new StringBuilder(devInfoBytes.length*2);  
	    for(byte getVal : devInfoBytes) {
	    	devInfoBuff.append(String.format(stringTable[8], getVal)); 
	    }
	    
	    String devInfoTmp = devInfoBuff.toString();
	    	    
	    // Login to Esg
		Logger.verbose();

		// The version text must split into at least three numeric parts, or parseInt or the array
		// index throws; the parts are packed as a<<16 + b<<8 + c, so "1.2.3" gives 65536+512+3 =
		// 66051.
		String[] versionStr = stringTable[31].split(stringTable[9]);
		int digitVersion = (Integer.parseInt(versionStr[0]) << 16) + (Integer.parseInt(versionStr[1]) << 8) + Integer.parseInt(versionStr[2]);

		// Without an open handle nothing is sent and the method returns -1.
		if(service.connHandle != 0){
			Logger.verbose();
		    String deviceID = AppUtils.getDeviceId(service.getApplicationContext());
		    StringBuilder infoTmp = new StringBuilder();
		
		    byte [] backTmp = new byte[128];
		  	// The timing covers only the login call, so the latency buckets below measure the
		  	// round trip alone.
		  	long startTime = System.currentTimeMillis();
		  	bodyLength = PushProtocol.LogPushWithBack(service.connHandle,backTmp,PushService.uid,devInfoTmp,PushConfig.appKey, digitVersion);
		  	
		  	// The pieces are joined with empty strings, so the stats key is their plain
		  	// concatenation.
		  	infoTmp.append(deviceID);
		  	infoTmp.append("");
		  	infoTmp.append(bodyLength);
		  	infoTmp.append("");
		  	infoTmp.append(PushService.getServerInfo());
		  	infoTmp.append("");
		  	infoTmp.append(AppUtils.getNetworkType());
		  	String noticeInfo = infoTmp.toString();
		  	
		  	long endTime = System.currentTimeMillis();
		  	long duration = endTime - startTime;
		  	
		  	Logger.verbose();
	
			int resultExcep = 0;
			// Only codes 0 and 9999 lead to parsing the reply; any other code counts as a failed
			// attempt.
			if(bodyLength == 0 || bodyLength == 9999){
				int esgLen = AppUtils.getPacketLength(backTmp);
	
				Logger.debug();
				
				Logger.debug();
	
				// A short reply only triggers a warning; parsing still reads fixed offsets from
				// the 128-byte buffer.
				if(esgLen < 2+32){
					Logger.warn(stringTable[7], stringTable[25] + esgLen + stringTable[26]);
				}
				// Reads a big-endian 16-bit status at bytes 20–21; for example, bytes 0x01,0x02
				// give 258, and only 0 continues.
				int int_tmp = 0;
				int offset = 20;
				for(int i = 0; i < 2; i++){
					int_tmp <<= 8;
					int_tmp += (backTmp[i+offset] & 0xff);
				}
		
				if(int_tmp == 0){
					// This 32-bit value at bytes 22–25 and the 16-bit value at 26–27 are read but
					// only logged.
					long long_tmp = 0;
					offset = 22;
					for(int i = 0; i < 4; i++){
						long_tmp <<= 8;
						long_tmp += (backTmp[i+offset] & 0xff);
					}
					Logger.debug();
					
					int_tmp = 0;
					offset = 26;
					for(int i = 0; i < 2; i++){
						int_tmp <<= 8;
						int_tmp += (backTmp[i+offset] & 0xff);
					}
					Logger.debug();
					
					// The 16-bit value at bytes 28–29 is the length of a field that starts at byte
					// 30; the 4-byte server time follows that field.
					int_tmp = 0;
					offset = 28;
					for(int i = 0; i < 2; i++){
						int_tmp <<= 8;
						int_tmp += (backTmp[i+offset] & 0xff);
					}
					
					// This bound keeps the time read inside the buffer: a length of 94 puts it at
					// bytes 124–127, the last four.
					if(int_tmp <= backTmp.length - 34){
						Logger.debug();
						int index = 30 + int_tmp;
						long_tmp = 0;
						for(int i = 0; i < 4; i++){
							long_tmp <<= 8;
							long_tmp += (backTmp[index+i] & 0xff);
						}
						index += 4;
			
						// A mismatch with the stated packet length is only logged; the time is
						// stored either way.
						if(index != esgLen){
							Logger.debug();
						}else{
							Logger.debug();
						}
		
						// Server time and local time, both in seconds, are saved together so the
						// two clocks can be compared later; they are persisted so the pair
						// outlives the process.
						PushService.serverTime = long_tmp;
						PushService.localTime = System.currentTimeMillis()/1000;
						Logger.debug();
					  				
						Logger.verbose();
						PrefsUtil.putLong(service.getApplicationContext(), stringTable[1], PushService.serverTime);
						PrefsUtil.putLong(service.getApplicationContext(), stringTable[5], PushService.localTime);
					}else{
						Logger.warn();
					}
				}
			}else{
				resultExcep = 1;
				Logger.warn(stringTable[7], stringTable[18] + bodyLength);
				Logger.verbose();
			}
	
			Logger.debug();
			// A successful attempt lands in exactly one bucket (up to 1000 ms, up to 3000 ms, or
			// slower), so 2500 ms sets succ3s; a failure sets none.
			int succ1s = 0;
			int succ3s = 0;
			int succ4s = 0;
			if(resultExcep == 0){
				if(duration <= 1000){
					succ1s = 1;
				}
				if(duration > 1000 && duration <= 3000){
					succ3s = 1;
				}
				if(duration > 3000){
					succ4s = 1;
				}
			}
			ConnectionStatsDb dbOpenHelper =  new ConnectionStatsDb(service.getApplicationContext());
			if(dbOpenHelper != null){
				dbOpenHelper.open();
				// An existing row gets this attempt added to its counters; otherwise a new row
				// starts with a total of 1.
				boolean isReqExist = dbOpenHelper.exists(noticeInfo);
				if(isReqExist){
					Logger.debug();
					Cursor cur = null;					

					try{ 
						cur =  dbOpenHelper.query(noticeInfo);
						if(cur == null){
							Logger.warn();
						}
						ConnectionStats retData = ConnectionStatsDb.readStats(cur);
						if(retData != null){
							// The failure count grows by resultExcep (0 or 1) and the total by 1;
							// the extra count is carried over unchanged.
							dbOpenHelper.update(noticeInfo,deviceID,PushService.getServerInfo(),AppUtils.getNetworkType(),
									""+bodyLength,resultExcep+retData.getFailCount(),
									1+retData.getTotalCount(),succ1s+retData.getFastCount(),succ3s+retData.getMediumCount(),succ4s+retData.getSlowCount(),
									0+retData.getExtraCount());
						}else{
							Logger.warn();
						}
					}catch (Exception e) {
						// ignored; the cursor is closed below
					}finally{
						if(cur != null){
							cur.close();
						}
					}
				}else{
					// insert data
					Logger.debug();
					dbOpenHelper.insert(noticeInfo,deviceID,PushService.getServerInfo(),AppUtils.getNetworkType(),
							""+bodyLength,resultExcep,1,succ1s,succ3s,succ4s,0);
				}
				dbOpenHelper.close();
			}
		}else{
			bodyLength = -1;
		}
		
		Logger.verbose();
		return bodyLength;
	 }
	
	@Override
	public final void run() {
	     Logger.debug();
	     
		PushService.prepareConnection();

		try{ 
			// A handle left from an earlier cycle is closed first; exceptions here are swallowed,
			// so a new connection is still attempted.
			if(service.connHandle != 0){
				Logger.warn();
				service.connHandle = PushProtocol.Close(service.connHandle);
			}
		}catch(Exception e){
			Logger.verbose();
		}
		
		try{ 
			// Resets the retry count and the logged-in flag before a new native handle is created;
			// a nonzero connect result means failure.
			PushService.retryCount = 0;
			service.setLoggedIn(false);	
			service.connHandle = PushProtocol.InitConn(); 
			int retCode = service.connect();

			if(retCode != 0){
				Logger.verbose();
				
				if(service.connHandle != 0){
					Logger.warn();
					service.connHandle = PushProtocol.Close(service.connHandle);
				}
				service.onDisconnected(); 
			}else{
				Logger.verbose();

				if(!PushService.registered){
					PushService.registered = PushService.checkRegistered(service.getApplicationContext());
				}				
				// Login is marked ready only when registered, with a nonzero uid and a login key,
				// and registration is not forced; otherwise register() runs first.
				if(PushService.registered && PushService.uid != 0 && PushService.loginKey != null && !PushConfig.forceRegister){
					PushConfig.loginReady = true;
				}else{
					service.register();
				}
				
				// With no uid, nothing is reported and control falls through to closing the
				// handle.
				if(PushService.uid == 0){
					Logger.info(stringTable[7], stringTable[38] + getId());
				}else{
					int resultReport = reportConnection();
					if(resultReport == 0|| resultReport == 9999){
						Logger.info(stringTable[7], stringTable[37] + AppUtils.getNetworkInfo(service.getApplicationContext()));
						service.onLoginSucceeded(0);
						if(PushService.heartbeatEnabled){
							service.resetHeartbeat();
						}
						
						// Exceptions from afterLogin are dropped so that the receive loop still
						// starts.
						try{
							service.afterLogin();
						}catch (Exception e){	
						}
						// A 9999 login is still treated as a success but also schedules a check
						// after 6000.
						if(resultReport == 9999){
							service.scheduleCheck(6000);
						}
						service.sendState(1, stringTable[39]); 
						int int_tmp = 0;
						while(!stopRequested){
							// Each call waits up to 24*60*60 = 86400; a positive result is passed
							// to handlePush, -994 just retries after the pause, and any other
							// value ends the loop.
							int_tmp = PushProtocol.RecvPush(service.connHandle, service.recvBuffer, 24*60*60);  
							Logger.verbose();
							if(int_tmp > 0){
								if(PushService.heartbeatEnabled){
									service.resetHeartbeat();
								}
								service.handlePush(int_tmp);
							}else if(int_tmp != -994){
								break;
							}
							
							try {
								Thread.sleep(100);
						    } catch (InterruptedException e) {
						    	Logger.error();
								break;
						    }						
						}						
						receiving = false;
						Logger.info();
						
					}else{
						Logger.info(stringTable[7], stringTable[40] + PushProtocol.GetEsg(service.connHandle));
						// A zero code never reaches here, since 0 is handled as success above.
						if(resultReport > 0){
							service.onLoginRejected();
						}else if(resultReport < 0){
							service.scheduleReconnect(0L);
						}
					}
				}
			
				if(service.connHandle != 0){
					Logger.warn();
					service.connHandle = PushProtocol.Close(service.connHandle);
				}
				service.onDisconnected();
			}
		} catch(Exception e){
			Logger.error();	
			if(service.connHandle != 0){
				service.connHandle = PushProtocol.Close(service.connHandle);
			}
			service.onDisconnected();
		}									
	}

	// Decodes the XOR-obfuscated string table.
	static {
		// The table holds 41 entries, which stringTable[0] to stringTable[40] rely on.
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				// The key cycles with the character position modulo 5, so positions 0 and 5 share
				// a key; XOR with the same key reverses itself.
				switch (j % 5) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 19;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 102;
					break;
				}
				chars[j] = (char) (key ^ chars[j]);
			}
			decoded[i] = new String(chars).intern();
		}
		stringTable = decoded;
	}

}
