/*
 * Keeps a chat engine session and two local database tables in step: ChatListTable holds one
 * summary row per peer, and ChatDetailTable2 holds one row per stored message. loginChatSevice and
 * reconnectChatServer set up myChatMgr, and the query and command methods use it only after that.
 * saveChatInfo is the main write path: it stores a message, reads back its new row ID, then
 * recomputes the peer's counters and rewrites the list row. ChatGetDetail pages history backwards
 * and clears the unread count. The login ID, server address and current chat peer are shared
 * through shared preferences and the APP_DEFINE globals.
 */
package com.zalmerio.chat;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalmerio.app.APP_DATA;
import com.zalmerio.app.APP_DEFINE;
import com.zalmerio.app.DataMgrBase;
import com.zalmerio.base.MyExceptionHelper;
import com.zalmerio.base.MyLogger;
import com.zalmerio.chat.models.ChatDetailInfo;
import com.zalmerio.chat.models.ChatInfo;
import com.zalmerio.media.MyPictureHelper;
import com.zalmerio.net.MyJSONHelper;
import com.zalmerio.net.MyNetHelper;
import com.zalmerio.utils.MyFileHelper;
import com.zalmerio.utils.MyTimeHelper;
import com.zalmerio.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatDataMgr extends DataMgrBase 
{
	private static final String TAG = ".ChatDataMgr";
	private static final boolean DEBUG = false;
	
	/**
	 * Engine handle; it stays null until loginChatSevice runs, and every engine-facing method
	 * checks it before use.
	 */
	protected MyChatMgr myChatMgr = null;
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal. String.valueOf turns
	 * null into the text "null", so a missing map entry is stored as that word rather than as SQL
	 * NULL.
	 */
	private static String escape(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Saves the login ID under LoginChatID before starting the engine, so reconnectChatServer can
	 * read it back later. The singleton is fetched again on each call. The string from initEngine
	 * is returned unchanged, and reconnectChatServer treats "-1" and "-2" as error codes.
	 */
	public String loginChatSevice(String loginChatID, String password_encrypt)
	{
		myChatMgr = MyChatMgr.getInstance();
		MyUtils.getSharedPreference(service).edit().putString("LoginChatID", loginChatID).commit();
		return myChatMgr.initEngine(service, loginChatID, password_encrypt);
	}
	
	/**
	 * Returns true only when the JSON has Result equal to 1; a blank response, any other Result,
	 * or any network or parse exception gives false. On success ServerIp and ServerPort go into
	 * both the APP_DEFINE globals and preferences, which is where reconnectChatServer reads them
	 * first.
	 */
	public boolean getServiceAddress()
	{
		try
		{
			String requestUrl = APP_DEFINE.CHAT_TOKEN_URL;
			String response = MyJSONHelper.getResponse(requestUrl);
			MyLogger.d(DEBUG, TAG, "Response=" + response);
			
			if(!MyUtils.isBlank(response))
			{
				JSONObject rootObject = new JSONObject(response);
				int result = rootObject.getInt("Result");
				if (result == 1)
				{
					JSONObject resultObject = rootObject.getJSONObject("Rows");
					APP_DEFINE.CHAT_SERVER_ADDRESS = resultObject.getString("ServerIp");
					APP_DEFINE.CHAT_SERVER_PORT = resultObject.getInt("ServerPort");
					
					SharedPreferences preference = MyUtils.getSharedPreference(service);
					preference.edit().putString("ChatSeverIp", APP_DEFINE.CHAT_SERVER_ADDRESS).commit();
					preference.edit().putInt("ChatSeverPort", APP_DEFINE.CHAT_SERVER_PORT).commit();
					
					return true;
				}
			}
		} 
		catch (Exception e) 
		{	
			MyExceptionHelper.printStackTrace(e);
		}
		
		return false;
	}
	
	/**
	 * Result starts at 6. It becomes 0 only after a fresh login succeeds, and 9 when no network is
	 * available. An engine that is already connected, a reconnect of an existing engine, missing
	 * credentials and a failed login all leave it at 6. Exceptions are caught, so a map is always
	 * returned.
	 */
	public Map<String, Object> reconnectChatServer()
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		
		try 
		{
			
			// Blocks the calling thread for one second before checking the network.
			Thread.sleep(1000);
			if(MyNetHelper.isNetworkAvailable(service))
			{
				SharedPreferences preference = MyUtils.getSharedPreference(service);
				String LoginChatID = preference.getString("LoginChatID", "");
				String Password = preference.getString("Password", "");
				boolean AutoLogin = preference.getBoolean("AutoLogin", false);		
				
				// There are three cases: a connected engine is reported as online; no manager or
				// no engine leads to a full login; an engine that exists but is not connected is
				// asked to reconnect.
				if(myChatMgr != null && myChatMgr.isEngineConnected())
				{
					// 在线;
					result.put("ErrMsg", "已在线");
				}
				else if(myChatMgr == null || myChatMgr.getEngine() == null)
				{
					// 离线;
					if (!MyUtils.isBlank(LoginChatID) 
							&& !MyUtils.isBlank(Password) 
							&& AutoLogin)
					{
						// A fresh login needs a saved ID, a saved password and AutoLogin all set.
						// The stored plain password is hashed with MD5 here because
						// loginChatSevice takes the encrypted form.
						String Password_Encrypt = MyUtils.getMd5Value(Password);
						
						// 先读取保存的地址,没有时再向服务器获取;
						APP_DEFINE.CHAT_SERVER_ADDRESS = preference.getString("ChatSeverIp", "");
						APP_DEFINE.CHAT_SERVER_PORT = preference.getInt("ChatSeverPort", 0);
						// A port of 0 is the preference default, so it means no port was saved. In
						// that case the address is fetched from the server.
						if(MyUtils.isBlank(APP_DEFINE.CHAT_SERVER_ADDRESS) || APP_DEFINE.CHAT_SERVER_PORT == 0)
						{
							// The boolean result is not checked. If the fetch fails, login still
							// goes ahead with the blank address or zero port.
							getServiceAddress();
						}
						
						// Any non-blank string other than "-1" or "-2" counts as success. A blank
						// result leaves Result at 6 with no ErrMsg.
						String loginResult = loginChatSevice(LoginChatID, Password_Encrypt);
						if(!MyUtils.isBlank(loginResult))
						{
							if(loginResult.equals("-1"))
							{
								result.put("ErrMsg", "用户不存在");
							}
							else if(loginResult.equals("-2"))
							{
								result.put("ErrMsg", "密码错误");
							}
							else
							{
								result.put("Result", 0);
								result.put("ErrMsg", "重新登录成功");
								
								// 数据库未打开时,重开一遍数据库;
								if(!isDatabaseOpen())
								{
									// When no path was saved under the Database key, the path
									// falls back to Database.db under USER_DATA_PATH.
									String dbPath = MyUtils.getSharedPreference(service).getString("Database", "");
									if(MyUtils.isBlank(dbPath))
									{
										dbPath = new StringBuilder().append(APP_DATA.USER_DATA_PATH).append("/").append("Database.db").toString();
									}
									openDatabase(service, dbPath);
								}
								
								// bParent is false here, so both offline-message commands are
								// sent.
								QueryOfflineMsg(false);
							}
						}
					}
				}
				else
				{
					// engine存在但未连接,重连服务器;
					myChatMgr.reconnectServer();
				}
			}
			else
			{
				result.put("Result", 9);
			}
		} 
		catch (Exception e) 
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		return result;
	}
	
	/**
	 * Quits only a connected engine. myChatMgr is not cleared, so a later reconnect sees a
	 * non-null manager.
	 */
	protected void quitChatService()
	{
		if(myChatMgr != null && myChatMgr.isEngineConnected())
		{
			myChatMgr.quit();
		}
	}
	
	/**
	 * Passes the query straight to the engine and returns its bytes. It returns null when no login
	 * has created myChatMgr, and it does not check whether the engine is connected.
	 */
	public byte[] query(int informationTypesID, byte[] param)
	{
		byte[] result = null;
		if(myChatMgr != null)
		{
			result = myChatMgr.query(informationTypesID, param);
		}
		else
		{
			MyLogger.e(DEBUG, TAG, "queryOfflineMsg, engine isn't ready");
		}
		
		return result;
	}
	
	/**
	 * Sends only when the engine is connected. Otherwise, or when sending throws, the command is
	 * dropped after logging, and the caller gets no signal that it failed.
	 */
	public void sendCustomizeCommand(int informationTypesID, byte[] param)
	{
		if(myChatMgr != null && myChatMgr.isEngineConnected())
		{
			try
			{
				myChatMgr.sendCustomizeCommand(informationTypesID, param);
			}
			catch (Exception e)
			{
				MyExceptionHelper.printStackTrace(e);
			}
		}
		else
		{
			MyLogger.e(DEBUG, TAG, "queryOfflineMsg, engine isn't ready");
		}
	}
	
	/** ************************************************************************/
	/** 聊天操作表格;													  		*/
	/** ************************************************************************/
	protected void createChatTable(boolean needInit)
	{
		//创建两部分（1： 列表， 2：聊天记录）
		createChatListTable();
		// Both tables are created on every call. Whether an existing table is kept depends on
		// createTable.
		createChatDetailTable();
		
		// With needInit set, rows from the older ChatDetailTable are copied into ChatDetailTable2
		// once. The private preference CopyChatDetail guards the copy so it runs only once.
		if(needInit)
		{
			 //判断是否需要copy旧数据;
			 try
			 {
				 boolean bHasUpdated = MyUtils.getPrivatePreference(service).getBoolean("CopyChatDetail", false);
		     	 if(!bHasUpdated)
		     	 {
		     		String oldTableName = "ChatDetailTable";
		     		if(getCount(oldTableName, "") != 0)
		     		{
		     			Cursor cr = queryData(oldTableName, "", "", "");
		     			while(cr.moveToNext())
		     			{
		     				 try 
		     				 {
		     					// Legacy columns 1 to 8 map in order onto addChatInfo's arguments,
		     					// and every copied row gets flag 1. A row that throws is skipped
		     					// and the loop goes on with the next one.
		     					addChatInfo(cr.getString(1), cr.getString(2), cr.getString(3),
		     							cr.getString(4), cr.getInt(5), cr.getString(6), cr.getString(7), 1, cr.getString(8));
		     				 } 
		     				 catch (Exception e) 
		     				 {
		     					MyExceptionHelper.printStackTrace(e);
		     				 }
		     			}
		     			// If queryData returned null, moveToNext has already thrown into the outer
		     			// catch. In that case CopyChatDetail is never set, and the copy is tried
		     			// again on the next call.
		     			if (cr != null)
		     			{
		     				cr.close();
		     			}
		     			
		     			//把旧的Table删除
		     			deleteTable(oldTableName);
		     		}
		     		
		     		// The flag is set even when the legacy table was empty, so later calls skip
		     		// the count query.
		     		MyUtils.getPrivatePreference(service).edit().putBoolean("CopyChatDetail", true).commit();
		         }
			 }
			 catch(Exception e)
			 {
				 MyExceptionHelper.printStackTrace(e);
			 }
		}
	}
	
	/**
	 * Drops both tables; createChatTable must run again before any insert or query here.
	 */
	protected void deleteChatTable()
	{
		deleteTable("ChatListTable");
		deleteTable("ChatDetailTable2");
	}
	
	/************************ Chat List *************************************/
	//UserCode + UserType + HeadImgUrl + UserName + ChatInfo + ChatTime + ChatCnt + NewMessageCnt;
	private void createChatListTable()
	{
		String table = "ChatListTable";
		// Column order matters. parseChatInfo and saveChatInfo read by position, from 0 for
		// UserCode to 9 for Remark, and addChatListInfo inserts values in the same order. UserCode
		// is the primary key, so there is at most one row per peer. Remark holds the user's own
		// display name.
		String columns = "UserCode VARCHAR(1) PRIMARY KEY,UserName NVARCHAR(2),UserType INTEGER,HeadImageUrl VARCHAR(1),Time DATETIME," +
				"MsgCnt INTEGER,NewMsgCnt INTEGER,LastChatInfo NVARCHAR(2),TargetUserArray NVARCHAR(2),Remark NVARCHAR(2)";
		
		createTable(table, columns);
	}
	
	private void addChatListInfo(String chatUserCode, String chatUserName, int chatUserType, String headImageUrl,
			String lastChatTime, int msgCnt, int newMsgCnt, String lastChatInfo, String targetUserArray, String myName)
	{
		// lastChatInfo must be non-null, because it is escaped with replace directly and not
		// through escape.
		String content = lastChatInfo.replace("'", "''");
		String table = "ChatListTable";
		// Values are placed positionally. myName lands in Remark, and the counters are written
		// unquoted as numbers.
		String value = "'" + escape(chatUserCode) + "','" + escape(chatUserName) + "'," + chatUserType + ",'" + escape(headImageUrl) + "','" +
				escape(lastChatTime) + "'," + msgCnt + "," + newMsgCnt + ",'" + content + "','" + escape(targetUserArray) + "','" + escape(myName) + "'";
		
		insertSingleData(table, value, true);
		
	}
	
	/**
	 * Reads a list row by column position. When Remark is blank, the UserName preference is used
	 * as the user's own name.
	 */
	protected ChatInfo parseChatInfo(Cursor cr)
	{
		ChatInfo item = new ChatInfo();
		item.setChatUserCode(cr.getString(0));
		item.setChatUserName(cr.getString(1));
		item.setChatUserType(cr.getInt(2));
		item.setChatUserHeadImgUrl(cr.getString(3));
		item.setLastChatTime(cr.getString(4));
		item.setMsgCnt(cr.getInt(5));
		item.setNewMsgCnt(cr.getInt(6));
		item.setLastChatInfo(cr.getString(7));
		item.setTargetUserArray(cr.getString(8));
		
		String myName = cr.getString(9);
		if(MyUtils.isBlank(myName))
		{
			item.setMyName(MyUtils.getSharedPreference(service).getString("UserName", ""));
		}
		else
		{
			item.setMyName(myName);
		}
		return item;
		
	}
	
	/**
	 * Adds up column 6, NewMsgCnt, over rows where it is non-zero. For example, rows with 2 and 3
	 * unread give 5. It returns 0 for an empty table or when the query throws.
	 */
	protected int getTotalNewMsgCnt()
	{
		int newMsgCnt = 0;
		try
		{
			Cursor cr = queryData("ChatListTable", "NewMsgCnt <> 0", "", "");
			if (cr != null && cr.getCount() > 0)
			{
				while(cr.moveToNext())
				{
					newMsgCnt += cr.getInt(6);
				}
			}
			
			if(cr != null)
	    	{
	    		cr.close();
	    	}
		}
		catch (Exception e)
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		return newMsgCnt;
	}
	
	/**
	 * Appends to the caller's list without clearing it, newest Time first. A blank searchKey means
	 * no filter; otherwise it matches UserName by substring, with quotes doubled.
	 */
	protected void getChatList(List<ChatInfo> list, String searchKey)
	{
		String condition = "";
		if(!MyUtils.isBlank(searchKey))
		{
			condition = "UserName like '%" + searchKey.replace("'", "''") + "%'";
		}
		
		try
		{
			Cursor cr = queryData("ChatListTable", condition, "Time DESC", "");
			if (cr != null && cr.getCount() > 0)
			{
				while(cr.moveToNext())
				{
					ChatInfo item = parseChatInfo(cr);
					list.add(item);
				}
			}
			
			if(cr != null)
	    	{
	    		cr.close();
	    	}
		} 
		catch (Exception e)
		{
			MyExceptionHelper.printStackTrace(e);
		}
	}
	
	/**
	 * Deletes a peer's list row and all of its messages by ChatUserCode. Position is echoed back
	 * unchanged. Result becomes 0 once both deletes return without throwing.
	 */
	public Map<String, Object> ChatDelete(Map<String, Object> paramMap)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("Position", paramMap.get("Position"));
		
		try 
		{
			// 删除列表各项;
			deleteData("ChatListTable", "UserCode='" + escape(paramMap.get("ChatUserCode")) + "'");
			deleteData("ChatDetailTable2", "ChatUserCode='" + escape(paramMap.get("ChatUserCode")) + "'");
			
			result.put("Result", 0);
		} 
		catch (Exception e)
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		return result;
	}
	
	/**************************** End Chat List ***********************************************/
	
	/************************ Chat Detail *************************************/
	//SendUserCode + SendUserName + SendUserHeadImgUrl + RecvUserCode + MsgType + MsgContent + MsgTime + Flag;
	private void createChatDetailTable()
	{
		String table = "ChatDetailTable2";
		// ID is autoincrement, so ID order is insertion order. ChatGetDetail pages by ID, and
		// saveChatInfo finds the newest row with ID DESC. parseChatDetailInfo reads columns 0 to 9
		// by position.
		String columns = "ID INTEGER PRIMARY KEY AUTOINCREMENT,SendUserID VARCHAR(1),SendUserName VARCHAR(1),SendUserHeadImageUrl VARCHAR(1),RecvUserID VARCHAR(1)," +
				"MsgType INTEGER,MsgContent NVARCHAR(2),MsgTime DATETIME,Flag INTEGER,ChatUserCode VARCHAR(1),Remark NVARCHAR(2)";
		
		createTable(table, columns);
	}
	
	private void addChatInfo(String sendUserID, String sendUserName, String sendUserHeadImageUrl, String recvUserID,
			int msgType, String msgContent, String msgTime, int flag, String chatUserCode)
	{
		String content = msgContent.replace("'", "''");
		String table = "ChatDetailTable2";
		// The leading null lets the database assign ID, and Remark is always stored as an empty
		// string. msgContent must be non-null because replace is called on it directly.
		String value = "null,'" + escape(sendUserID) + "','" + escape(sendUserName) + "','" + escape(sendUserHeadImageUrl) + "','" +
				escape(recvUserID) + "'," + msgType + ",'" + content + "','" + escape(msgTime) + "'," + flag + ",'" + escape(chatUserCode) + "',''";
		
		insertSingleData(table, value, true);
		
	}
	
	/**
	 * Returns null rather than throwing when a column read fails, so callers that add the result
	 * to a list may add a null.
	 */
	private ChatDetailInfo parseChatDetailInfo(Cursor cr)
	{
		ChatDetailInfo info = null;
		
		try
		{
			info = new ChatDetailInfo();
			info.setMsgID(cr.getInt(0));
			info.setSendUserID(cr.getString(1));
			info.setSendUserName(cr.getString(2));
			info.setSendUserHeadImgUrl(cr.getString(3));
			info.setRecvUserID(cr.getString(4));
			info.setMsgType(cr.getInt(5));
			info.setMsgContent(cr.getString(6));
			info.setMsgTime(cr.getString(7));
			info.setFlag(cr.getInt(8));
			info.setChatUserCode(cr.getString(9));
		}
		catch(Exception e)
		{	
			MyExceptionHelper.printStackTrace(e);
			info = null;
		}
		
		return info;
	}
	
	/**
	 * Loads a page of up to 15 messages for one peer. The list ends oldest first, because rows
	 * arrive newest first and each is inserted at index 0. LastMsgID must be an Integer: a null
	 * value throws while unboxing, before the try.
	 */
	public Map<String, Object> ChatGetDetail(Map<String, Object> paramMap)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);
		
		int lastMsgID = (Integer)paramMap.get("LastMsgID");
		String chatUserCode = "" + paramMap.get("ChatUserCode");
		List<ChatDetailInfo> tempList = new ArrayList<ChatDetailInfo>();
		
		try
		{
			// 小于lastMsgID，且属于ChatUserCode;
			String condition = "";
			// For example, LastMsgID 120 and peer x give "ID<120 AND ChatUserCode='x'". With ID
			// DESC and limit 0,15, that returns the 15 highest IDs below 120. A value of 0 or less
			// loads the latest 15.
			if(lastMsgID > 0)
			{
				condition += "ID<" + lastMsgID + " AND ";
			}
			condition += "ChatUserCode='" + escape(chatUserCode) + "'";
			
			String limit = "0,15";
			Cursor cr_detail = queryData("ChatDetailTable2", condition, "ID DESC", limit);
			if (cr_detail != null && cr_detail.getCount() > 0)
			{
				while(cr_detail.moveToNext())
				{
					try
					{
						ChatDetailInfo info = parseChatDetailInfo(cr_detail);
						tempList.add(0, info);
					}
					catch(Exception e)
					{
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
			
			if(cr_detail != null)
			{
				cr_detail.close();
			}
			
			/** *******************处理时间条*******************/
			if(lastMsgID == 0 && tempList.size() > 1)
			{
				// On a first load with more than one message, the newest message is checked. If it
				// is not already a time bar (type -1) and DateTimeCompare of now against its time
				// exceeds 15 * 60, a bar row is stored and a matching item is appended to the end
				// of the list.
				ChatDetailInfo lastChatInfo = tempList.get(tempList.size() - 1);
				if(lastChatInfo.getMsgType() != -1)
				{
	        		String lastChatTime = lastChatInfo.getMsgTime();
	        		
        			// 和当前时间进行对比;
        			if(MyTimeHelper.DateTimeCompare(MyTimeHelper.getCurTime(), lastChatTime) > 15 * 60)
        			{
        				addChatInfo("", "", "", chatUserCode, -1, "——" + lastChatTime + "——", lastChatTime, 1, chatUserCode);
        				
        				ChatDetailInfo timeMask = new ChatDetailInfo();
        				// The in-memory bar reuses the newest message's ID, not the ID the stored
        				// bar row received.
        				timeMask.setMsgID(lastChatInfo.getMsgID());
        				timeMask.setChatUserCode(chatUserCode);
        				timeMask.setMsgContent("——" + lastChatTime + "——");
        				timeMask.setMsgType(-1);
        				timeMask.setMsgTime(lastChatTime);
        				tempList.add(timeMask);
        			}
				}
			}
			
			/** *******************清理新消息条数********************** */
			updateData("ChatListTable", "NewMsgCnt=0", "UserCode='" + escape(chatUserCode) + "'");
		}
		catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
		// 判断一下list是否为空;
		if(tempList.size() > 0)
		{
			// Result moves off 5 only when at least one message was read. LoadMode is echoed back
			// in every case.
			result.put("Result", 0);
			result.put("List", tempList);
	    }
		
		result.put("LoadMode", paramMap.get("LoadMode"));
		
		return result;
	}
	
	// 有了返回消息时,调用刷新列表项;
	public synchronized Map<String, Object> saveChatInfo(String chatUserCode, String chatUserName, int chatUserType, String headImageUrl, 
			JSONObject msgInfo, int flag, String targetUserArray, String myName)
	{
		// synchronized serialises saves, since the insert, the read-back by time and the counter
		// update are separate queries. Result stays 6 unless every step completes.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		
		try
		{
			// SendUserID, MsgType and MsgTimeStr must all be present. A missing key throws into
			// the catch, and nothing is saved.
			String sendUserID = msgInfo.getString("SendUserID");
			int msgType = msgInfo.getInt("MsgType");
			String timeStr = msgInfo.getString("MsgTimeStr");
			String contentStr;
			
			// 插入lastChatInfo
			String lastChatInfo = "";
			// ChatTime时间条特殊处理，存入当前时间;
			if(msgType == -1)
			{
				// A time bar wraps its time in dashes and leaves lastChatInfo empty. It returns
				// before the list row is touched.
				contentStr = "——" + timeStr + "——";
			}
			// link为JSON类型;
			else if(msgType == 2)
			{
				// Types 2 and 5 store the MsgContent JSON as text. The list preview shows a fixed
				// label instead of that text.
				JSONObject msgContent = msgInfo.getJSONObject("MsgContent");
				contentStr = msgContent.toString();
				
				lastChatInfo = "[网址]";
			}
			//语音,存入缓存;
			else if(msgType == 3)
			{
				contentStr = msgInfo.getString("MsgContent");
				// Voice (3) and picture (4) keep the remote path as content and download the file
				// into the chat cache. lastIndexOf keeps the slash, so "a/b.amr" gives "/b.amr".
				// Content with no slash makes substring throw.
				String fileName = contentStr.substring(contentStr.lastIndexOf("/"));
				String cacheFile = new StringBuilder().append(APP_DATA.USER_DATA_CACHE_CHAT).append(fileName).toString();
				
				downloadFile(contentStr, cacheFile);
				lastChatInfo = "[语音]";
			}
			//图片,存入缓存;
			else if(msgType == 4)
			{
				contentStr = msgInfo.getString("MsgContent");
				String fileName = contentStr.substring(contentStr.lastIndexOf("/"));
				String cacheFile = new StringBuilder().append(APP_DATA.USER_DATA_CACHE_CHAT).append(fileName).toString();
				
				downloadFile(contentStr, cacheFile);
				lastChatInfo = "[图片]";
			}
			//新闻、政务
			else if(msgType == 5)
			{
				JSONObject msgContent = msgInfo.getJSONObject("MsgContent");
				contentStr = msgContent.toString();
				
				lastChatInfo = "[图文]";
			}
			else
			{
				// Any other type stores MsgContent as text and also uses it as the list preview.
				contentStr = msgInfo.getString("MsgContent");
				lastChatInfo = contentStr;
			}
			
			// Type -2 stores no detail row. The read-back and the list update below still run for
			// it.
			if(msgType != -2)
			{
				// 对于文本较大的消息进行处理;
				int MAX_TEXT_LENGTH = 250;
				// Text messages (type 1) longer than 250 characters are stored as several rows
				// that share the same time. For example, 600 characters give dividerCnt 2 and the
				// pieces [0,250), [250,500) and [500,600).
				if(msgType == 1 && contentStr.length() > MAX_TEXT_LENGTH)
				{
					int dividerCnt = contentStr.length() / MAX_TEXT_LENGTH;
					for(int i = 0; i <= dividerCnt; i++)
					{
						String s;
						if(i == dividerCnt)
						{
							s = contentStr.substring(i * MAX_TEXT_LENGTH, contentStr.length());
						}
						else
						{
							s = contentStr.substring(i * MAX_TEXT_LENGTH, (i + 1) * MAX_TEXT_LENGTH);
						}
						addChatInfo(sendUserID, msgInfo.getString("SendUserName"), msgInfo.getString("SendUserHeadImageUrl"), 
								chatUserCode, msgType, s, timeStr, flag, chatUserCode);
					}
				}
				else
				{
					addChatInfo(sendUserID, msgInfo.getString("SendUserName"), msgInfo.getString("SendUserHeadImageUrl"), 
							chatUserCode, msgType, contentStr, timeStr, flag, chatUserCode);
				}
			}
			
			// 获得刚刚插入的消息;
			ChatDetailInfo chatDetailInfo = null;
			// Finds the newest row for this peer with exactly this MsgTime; for split text, that
			// is the last piece. Its ID is returned as ChatMsgID. ChatDetail is null when nothing
			// matched.
			String condition = "ChatUserCode='" + escape(chatUserCode) + "' AND MsgTime='" + escape(timeStr) + "'";
			String limit = "0,1";
			Cursor cr_detail = queryData("ChatDetailTable2", condition, "ID DESC", limit);
			if(cr_detail != null && cr_detail.getCount() > 0)
			{
				while (cr_detail.moveToNext())
				{
					try
					{
						chatDetailInfo = parseChatDetailInfo(cr_detail);
						result.put("ChatMsgID", chatDetailInfo.getMsgID());
						break;
					} 
					catch (Exception e) 
					{
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
			
			if(cr_detail != null)
			{
				cr_detail.close();
			}
			result.put("ChatDetail", chatDetailInfo);
			
			/** *******************刷新消息列表项（时间条不更新）*************************/
			if(msgType == -1)
			{
				// Time bars end here with Result 0, leaving the list row and its counters
				// untouched.
				result.put("Result", 0);
				return result;
			}
			
			int msgCnt = 0;
			int newMsgCnt = 0;
			
			// 获取原有的msgCnt和newMsgCnt;
			condition = "UserCode='" + escape(chatUserCode) + "'";
			// When a row exists, its counters are taken as the base, and TargetUserArray is filled
			// in if the caller passed a blank one. The stored Remark always replaces the myName
			// argument. With no row, the counters start at 0.
			Cursor cr = queryData("ChatListTable", condition, "", "");
			if(cr != null && cr.getCount() > 0)
			{	
				while (cr.moveToNext())
				{
					try
					{
						msgCnt = cr.getInt(5);
						newMsgCnt = cr.getInt(6);
						
						// 取数据库中的人员信息;
						if(MyUtils.isBlank(targetUserArray))
						{
							targetUserArray = cr.getString(8);
						}
						
						myName = cr.getString(9);
					} 
					catch (Exception e)
					{
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
				
			if (cr != null) 
			{
				cr.close();
			}
			
			// A message counts once even when it was split into several rows. NewMsgCnt rises only
			// when CurChatUserCode is blank or names another peer. For example, stored counts 4
			// and 1 with another chat open become 5 and 2.
			msgCnt ++;
			String curChatUserCode = MyUtils.getSharedPreference(service).getString("CurChatUserCode", "");
			if(MyUtils.isBlank(curChatUserCode) || !chatUserCode.equals(curChatUserCode))
			{
				newMsgCnt ++;
			}
			
			// 添加到list表中;
			addChatListInfo(chatUserCode, chatUserName, chatUserType, headImageUrl, 
					timeStr, msgCnt, newMsgCnt, lastChatInfo, targetUserArray, myName);
			
			// Returned as ChatInfo; it holds the same values just written to the list row.
			ChatInfo chatInfo = new ChatInfo();
    		chatInfo.setChatUserCode(chatUserCode);
    		chatInfo.setChatUserName(chatUserName);
    		chatInfo.setChatUserType(chatUserType);
    		chatInfo.setChatUserHeadImgUrl(headImageUrl);
    		chatInfo.setLastChatTime(timeStr);
    		chatInfo.setMsgCnt(msgCnt);
    		chatInfo.setNewMsgCnt(newMsgCnt);
    		chatInfo.setLastChatInfo(lastChatInfo);
    		chatInfo.setTargetUserArray(targetUserArray);
    		chatInfo.setMyName(myName);
    		
    		result.put("ChatInfo", chatInfo);
			result.put("Result", 0);
		}
		catch (Exception e) 
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		return result;
	}
	
	// 上传成功后更新消息内容和状态;
	protected Map<String, Object> updateChatInfo(String chatUserCode, int chatMsgID, String msgContent, int flag)
	{
		// Updates MsgContent and Flag only if row chatMsgID exists. The echoed fields and Result 0
		// are added only after the update returns without throwing. msgContent must be non-null,
		// because replace is called on it directly.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		
		String condition = "ID=" + chatMsgID;
		Cursor cr_detail = queryData("ChatDetailTable2", condition, "", "");
		if(cr_detail != null && cr_detail.getCount() > 0)
		{
			while (cr_detail.moveToNext())
			{
				try
				{
					updateData("ChatDetailTable2", "MsgContent='" + msgContent.replace("'", "''") + "',Flag=" + flag,  condition);
					result.put("Result", 0);
					result.put("ChatUserCode", chatUserCode);
					result.put("ChatMsgID", chatMsgID);
					result.put("MsgContent", msgContent);
					result.put("Flag", flag);
					break;
				} 
				catch (Exception e) 
				{
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		
		if(cr_detail != null)
		{
			cr_detail.close();
		}
		
		return result;
	}
	
	protected JSONObject parseChatMsg(byte[] info)
	{
		JSONObject msgObject = null;
		try 
		{
			// The bytes are decoded as UTF-8, and the same text is parsed again as JSON.
			String result = new String(info, "UTF-8");
			MyLogger.d(DEBUG, TAG, "parseChatInfo, result=" + result);
			
			JSONObject chartInfo = new JSONObject(new String(info, "UTF-8"));
			// The test searches the raw text, not the keys. If "Rows" appears only inside a value,
			// getJSONObject throws and null is returned. null is also returned for any decode or
			// parse failure.
			if(result.contains("Rows"))
			{
				msgObject = chartInfo.getJSONObject("Rows");
			}
			else
			{
				// 返回登入成功，错误码等;
				msgObject = chartInfo;
			}
		} 
		catch (Exception e) 
		{
			MyExceptionHelper.printStackTrace(e);
		}
		
		return msgObject;
	}
	
	/**
	 * Builds message content using only local files. Pictures yield a 400-pixel preview path,
	 * voice yields its source path, types 2 and 5 yield a parsed JSONObject, and anything else
	 * yields Content unchanged. Any exception falls back to Content.
	 */
	protected Object makeTempMsgContent(int msgType, Map<String, Object> param)
	{
		Object o = null;
		try 
		{		
			//图片,重命名并占个位;
			if(msgType == 4)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> picItem = (Map<String, Object>)param.get("PicItem");
				String srcFile = "" + picItem.get("SrcFile");
				String desFileName = "" + picItem.get("DesFileName");
				
				//源文件不在缓存目录时，压缩后存入缓存;
				String cacheFilePath = APP_DATA.USER_DATA_CACHE_CHAT + "/" + desFileName;
				// When the source is not already the cache file, chmod 777 is started on it. A
				// copy scaled to 1080 is written to the cache only if none exists yet.
				if(!srcFile.equals(cacheFilePath))
				{
					final String[] command = { "chmod", "777", srcFile };
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
			    	if (!MyFileHelper.isFileExist(cacheFilePath))
			    	{
			    		MyPictureHelper.saveBitmap(cacheFilePath, 
			    				MyPictureHelper.getPicFromLocal(srcFile, 1080, 1080), Bitmap.CompressFormat.JPEG, 100);
			    	}
				}
				
				//将400压缩图片存为缓存图片;
				String cacheFilePath_min = APP_DATA.USER_DATA_CHAT + "/" + desFileName;
		    	// The preview is stored under USER_DATA_CHAT, not the cache. Every ".jpg" in the
		    	// path becomes "_min.jpg", so "a.jpg" becomes "a_min.jpg".
		    	cacheFilePath_min = cacheFilePath_min.replace(".jpg", "_min.jpg");
		    	
				if (!MyFileHelper.isFileExist(cacheFilePath_min))
				{
					MyPictureHelper.saveBitmap(cacheFilePath_min, 
							MyPictureHelper.getPicFromLocal(srcFile, 400, 400), Bitmap.CompressFormat.JPEG, 100);
				}
				
				o = cacheFilePath_min;
			}
			//音频
	    	else if(msgType == 3)
			{
	    		o = "" + param.get("SrcFile");
			}
	    	//link、news
			else if(msgType == 5 || msgType == 2)
			{
				o = new JSONObject("" + param.get("Content"));
			}
	    	else 
	    	{
	    		o = param.get("Content");
			}
		} 
		catch (Exception e) 
		{
			MyExceptionHelper.printStackTrace(e);
			o = param.get("Content");
		}
		
		return o;
	}
	
	/**
	 * Takes the same branches as makeTempMsgContent, but pictures and voice are uploaded. Their
	 * result is the upload response with double quotes removed. Here both the 1080 and 400 images
	 * are always rewritten. A blank response leaves the empty string, and an exception returns
	 * Content.
	 */
	protected Object makeMsgContent(int msgType, Map<String, Object> param)
	{
		Object o = "";
		try 
		{		
			
			//图片
			if(msgType == 4)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> picItem = (Map<String, Object>)param.get("PicItem");
				String srcFile = "" + picItem.get("SrcFile");
				String desFileName = "" + picItem.get("DesFileName");
				
				//源文件不在缓存目录时，压缩后存入缓存;
				String cacheFilePath = APP_DATA.USER_DATA_CACHE_CHAT + "/" + desFileName;
				if(!srcFile.equals(cacheFilePath))
				{
					final String[] command = { "chmod", "777", srcFile };
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
					
					MyPictureHelper.saveBitmap(cacheFilePath, 
				    		MyPictureHelper.getPicFromLocal(srcFile, 1080, 1080), Bitmap.CompressFormat.JPEG, 100);
				}
				
				//将400压缩图片存为缓存图片;
		    	String cacheFilePath_min = APP_DATA.USER_DATA_CHAT + "/" + desFileName;
		    	cacheFilePath_min = cacheFilePath_min.replace(".jpg", "_min.jpg");
		    	
		    	MyPictureHelper.saveBitmap(cacheFilePath_min, 
		    			MyPictureHelper.getPicFromLocal(srcFile, 400, 400), Bitmap.CompressFormat.JPEG, 100);
			
				Map<String, Object> request = new HashMap<String, Object>();
				request.put("fileName", desFileName);
				request.put("resType", 0);
				
				// Uploads the 1080 cache copy rather than the 400 preview; resType is 0 here and 1
				// for voice.
				String response = uploadFile(APP_DEFINE.CHAT_UPLOAD_PATH, cacheFilePath, "image/pjpeg", desFileName, request);
				response = response.replace("\"", "");
		    	if(!MyUtils.isBlank(response))
		    	{
		    		return response;
		    	}
			}
			//音频
	    	else if(msgType == 3)
			{
	    		String srcFile = "" + param.get("SrcFile");
	    		String desFileName = "" + param.get("DesFileName");
				
	    		Map<String, Object> request = new HashMap<String, Object>();
				request.put("fileName", desFileName);
				request.put("resType", 1);
				
				// The voice file is uploaded from SrcFile directly, without being copied to the
				// cache.
				String response = uploadFile(APP_DEFINE.CHAT_UPLOAD_PATH, srcFile, "audio/amr", desFileName, request);
				response = response.replace("\"", "");
		    	if(!MyUtils.isBlank(response))
		    	{
		    		return response;
		    	}
			}
			//link、news
			else if(msgType == 5 || msgType == 2)
			{
				o = new JSONObject("" + param.get("Content"));
			}
	    	else 
	    	{
	    		o = param.get("Content");
			}
		} 
		catch (Exception e) 
		{
			MyExceptionHelper.printStackTrace(e);
			o = param.get("Content");
		}
		
		return o;
	}
	
	/**
	 * Sends custom command 327 with an empty payload, and also 328 unless bParent is true. Both
	 * are dropped after logging when the engine is not connected.
	 */
	public void QueryOfflineMsg(boolean bParent)
	{
		MyLogger.d(DEBUG, TAG, "queryOfflineMsg start");
		String tempStr = "";
		// 查询离线消息的自定义命令;
		sendCustomizeCommand(327, tempStr.getBytes());
		
		if(!bParent)
		{
			sendCustomizeCommand(328, tempStr.getBytes());
		}
		MyLogger.d(DEBUG, TAG, "queryOfflineMsg end");
	}
}
