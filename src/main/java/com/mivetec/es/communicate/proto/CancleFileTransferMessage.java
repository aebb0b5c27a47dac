package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Message that cancels a file transfer.
 * 
 * Body (little endian):
 * 	1) body length	4 bytes
 * 	2) cause	4-byte length + UTF-8 string
 * 	3) inner error	1 byte
 * 	4) project ID	4-byte length + UTF-8 string
 */
public class CancleFileTransferMessage implements ReqRecord ,RespRecord
{
	/**
	 * body length.
	 */
	private int bodyLength;

	/**
	 * header
	 */
	private Header header;

	/**
	 * cause
	 */
	private String cause;

	/**
	 * innerError
	 */
	private byte innerError;

	/**
	 * projectID
	 */
	private String projectID;

	/**
	 * Used before deserialize. header stays null until setHeader is called, so serialize needs a
	 * header first.
	 */
	public CancleFileTransferMessage()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param messageType
	 *            messageType.
	 * @param cause
	 * @param innerError
	 * @param projectID
	 */
	public CancleFileTransferMessage(int messageID, String userID,
			Consts.MessageType messageType, String cause, byte innerError,
			String projectID)
	{
		// "_0" is the destination ID used when no specific user is given.
		this(messageID, userID, "_0", messageType, cause, innerError, projectID);
	}

	/***
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param destUserID
	 *            destination userID.
	 * @param messageType
	 *            messageType.
	 * @param cause
	 * @param innerError
	 * @param projectID
	 */
	public CancleFileTransferMessage(int messageID, String userID,
			String destUserID, Consts.MessageType messageType, String cause,
			byte innerError, String projectID)
	{
		this.header = new Header();
		this.header.setClientType(Consts.ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID(destUserID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(messageType.getType());

		this.cause = cause;
		this.innerError = innerError;
		this.projectID = projectID;
	}
	/**
	 * The fields are read in the order serialize writes them. The leading body length is stored
	 * but not checked against the bytes that follow.
	 */
	@Override
	public void deserialize(ChannelBuffer buffer)
			throws UnsupportedEncodingException
	{
		this.bodyLength = buffer.readInt();
		this.cause = SerializeUtils.readStrIntLen(buffer);
		this.innerError = buffer.readByte();
		this.projectID = SerializeUtils.readStrIntLen(buffer);
	}

	/**
	 * Get cause
	 * 
	 * @return cause
	 */
	public String getCause()
	{
		return cause;
	}

	/**
	 * Get header
	 * 
	 * @return header
	 */
	@Override
	public Header getHeader()
	{
		return header;
	}

	/**
	 * Get innerError
	 * 
	 * @return innerError
	 */
	public byte getInnerError()
	{
		return innerError;
	}

	/**
	 * Get the value of projectID
	 * 
	 * @return projectID the value of projectID
	 */
	public String getProjectID()
	{
		return projectID;
	}

	@Override
	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		// The buffer is little endian to match the wire format, and it grows past the 128-byte
		// initial capacity as needed.
		ChannelBuffer tempBuffer = new DynamicChannelBuffer(
				ByteOrder.LITTLE_ENDIAN, 128);

		// cause and projectID must be non-null here.
		byte[] causeBytes = this.cause.getBytes("utf-8");
		byte[] projectIDBytes = this.projectID.getBytes("utf-8");
		// Each string counts its bytes plus a 4-byte length prefix. Example: cause "x" (1 byte)
		// and a 3-byte ID give 5 + 1 + 7 = 13.
		this.bodyLength = (causeBytes.length + 4) + (1) + (4 + projectIDBytes.length);
		tempBuffer.writeInt(this.bodyLength);

		SerializeUtils.writeDataWithIntLen(tempBuffer, causeBytes);

		tempBuffer.writeByte(this.innerError);

		SerializeUtils.writeDataWithIntLen(tempBuffer, projectIDBytes);

		// The header body length adds 4 for the body-length int itself.
		this.header.setMessageBodyLen(this.bodyLength + 4);
		ChannelBuffer headerBuffer = this.header.serialize();
		// The body is appended after the header bytes, so the header must be serialized first.
		headerBuffer.writeBytes(tempBuffer);
		return headerBuffer;
	}

	/**
	 * Set cause
	 * 
	 * @param cause
	 *            the value of cause
	 */
	public void setCause(String cause)
	{
		this.cause = cause;
	}

	/**
	 * Set header
	 * 
	 * @param header
	 *            the value of header
	 */
	@Override
	public void setHeader(Header header)
	{
		this.header = header;
	}

	/**
	 * Set innerError
	 * 
	 * @param innerError
	 *            the value of innerError
	 */
	public void setInnerError(byte innerError)
	{
		this.innerError = innerError;
	}

	/**
	 * Set projectID
	 * 
	 * @param projectID
	 *            the value of projectID
	 */
	public void setProjectID(String projectID)
	{
		this.projectID = projectID;
	}
}
