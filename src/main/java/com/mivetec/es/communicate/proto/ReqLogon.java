package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Logon request.
 *  
 * <pre>
 * Body (little endian):
 * 	1) body length	4 bytes
 * 	2) account	4-byte length + UTF-8 string
 * 	3) password	4-byte length + UTF-8 string
 * 	4) system token	4-byte length + UTF-8 string
 * </pre>
 */
public class ReqLogon implements ReqRecord
{
	/**
	 * Password
	 */
	private String password;

	/**
	 * user account
	 */
	private String account;

	/**
	 * Sent as the third string of the body.
	 */
	private String systemToken;

	/**
	 * Header
	 */
	private Header header;

	/**
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param account
	 *            account
	 * @param systemToken
	 * @param password
	 *            password.
	 */
	public ReqLogon(int messageID,String userID, String account,
			String systemToken, String password)
	{
		this.header = new Header();
		this.header.setClientType(Consts.ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_LOGON.getType());

		this.password = password;
		this.account = account;
		this.systemToken = systemToken;
	}

	/**
	 * Get Header
	 * 
	 * @return header
	 */
	@Override
	public Header getHeader()
	{
		return header;
	}

	/**
	 * Get Password
	 * 
	 * @return password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Get systemToken
	 * 
	 * @return systemToken
	 */
	public String getSystemToken()
	{
		return systemToken;
	}

	/**
	 * Blank or null values are replaced by "" in the fields themselves, so the object changes and
	 * later getters return "". The order of account, password and token on the wire must match the
	 * receiver.
	 */
	@Override
	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{

		if (StringUtils.isBlank(this.password))
		{
			this.password = "";
		}

		if (StringUtils.isBlank(this.systemToken))
		{
			this.systemToken = "";
		}

		if (StringUtils.isBlank(this.account))
		{
			this.account = "";
		}

		byte[] usernameBytes = this.account.getBytes("utf-8");

		byte[] passwordBytes = this.password.getBytes("utf-8");

		byte[] systemTokenBytes = this.systemToken.getBytes("utf-8");

		ChannelBuffer tempBuffer = new DynamicChannelBuffer(
				ByteOrder.LITTLE_ENDIAN, 128);

		// Each string counts its bytes plus a 4-byte prefix. Example: all three empty gives 12.
		int length = usernameBytes.length + 4 + 4 + passwordBytes.length + 4
				+ systemTokenBytes.length;

		tempBuffer.writeInt(length);

		SerializeUtils.writeDataWithIntLen(tempBuffer, usernameBytes);
		SerializeUtils.writeDataWithIntLen(tempBuffer, passwordBytes);
		SerializeUtils.writeDataWithIntLen(tempBuffer, systemTokenBytes);

		// Adds 4 for the body-length field itself.
		this.header.setMessageBodyLen(length + 4);
		ChannelBuffer headerBuffer = this.header.serialize();
		headerBuffer.writeBytes(tempBuffer);

		return headerBuffer;
	}

	/**
	 * Set header.
	 * 
	 * @param header
	 *            new header.
	 */
	public void setHeader(Header header)
	{
		this.header = header;
	}

	/**
	 * Set Password
	 * 
	 * @param password
	 *            the value of Password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Set systemToken
	 * 
	 * @param systemToken
	 *            the value of systemToken
	 */
	public void setSystemToken(String systemToken)
	{
		this.systemToken = systemToken;
	}
}
