package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Answer to a file transfer request.
 * 
 * Body (little endian):
 * 	1) body length	4 bytes
 * 	2) 是否同意	1 byte
 * 	3) Disrupted_file_received_count	8 bytes
 * 	4) Disrupted_file_relative_path	4-byte length + UTF-8 string (always written empty)
 * 	5) Disrupted_file_size	8 bytes
 * 	6) 项目唯一标识	4-byte length + UTF-8 string
 * 	7) received count	8 bytes
 * 	8) RejectCause	4-byte length + UTF-8 string
 */
public class RespSendFile implements ReqRecord ,RespRecord
{
	/**
	 * body length.
	 */
	private int bodyLength;

	/**
	 * 是否同意
	 */
	private byte agree;

	/**
	 * Disrupted_file_received_count
	 */
	private long disrupttedFileReceivedCount = 0;

	/**
	 * Disrupted_file_relative_path
	 */
	private String disrupttedFileRelativePath = "";

	/**
	 * Disrupted_file_size
	 */
	private long disrupttedFileSize = 0;

	/**
	 * header
	 */
	private Header header;

	/**
	 * projectID
	 */
	private String projectID;

	/**
	 * receivedCount
	 */
	private long receivedCount;

	/**
	 * rejectCause
	 */
	private String rejectCause;

	/**
	 * Constructor.
	 */
	public RespSendFile()
	{
	}

	/** 
	 * Constructor.
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param agree
	 * @param projectID
	 * @param receivedCount
	 * @param rejectCause
	 */
	public RespSendFile(int messageID, String userID, byte agree,
			String projectID, long receivedCount, String rejectCause)
	{
		// The destination defaults to "_0". disrupttedFile fields keep their 0 and "" defaults
		// unless set.
		this.header = new Header();
		this.header.setClientType(Consts.ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(Consts.MessageType.FILE_REJECT_OR_ACCEPT_REQ
				.getType());

		this.agree = agree;
		this.projectID = projectID;
		this.receivedCount = receivedCount;
		this.rejectCause = rejectCause;
	}

	/**
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param destUserID
	 *            destination userID.
	 * @param agree
	 * @param projectID
	 * @param receivedCount
	 * @param rejectCause
	 */
	public RespSendFile(int messageID, String userID, String destUserID,
			byte agree, String projectID, long receivedCount,
			String rejectCause)
	{
		// The destination overrides the "_0" set by the delegated constructor.
		this(messageID, userID, agree, projectID, receivedCount, rejectCause);
		this.header.setDestUserID(destUserID);
	}
	/**
	 * The relative path is read as a prefixed string, so a peer may send a non-empty one even
	 * though serialize always writes it empty.
	 */
	@Override
	public void deserialize(ChannelBuffer buffer)
			throws UnsupportedEncodingException
	{
		this.bodyLength = buffer.readInt();
		this.agree = buffer.readByte();
		this.disrupttedFileReceivedCount = buffer.readLong();
		this.disrupttedFileRelativePath = SerializeUtils.readStrIntLen(buffer);
		this.disrupttedFileSize = buffer.readLong();
		this.projectID = SerializeUtils.readStrIntLen(buffer);
		this.receivedCount = buffer.readLong();
		this.rejectCause = SerializeUtils.readStrIntLen(buffer);
	}

	/**
	 * 获取 是否同意
	 */
	public byte getAgree()
	{
		return this.agree;
	}

	/**
	 * Get the value of disrupttedFileReceivedCount
	 * 
	 * @return disrupttedFileReceivedCount
	 */
	public long getDisrupttedFileReceivedCount()
	{
		return disrupttedFileReceivedCount;
	}

	/**
	 * 获取 Disrupted_file_relative_path
	 */
	public String getDisrupttedFileRelativePath()
	{
		return this.disrupttedFileRelativePath;
	}

	/**
	 * 获取 Disrupted_file_size
	 */
	public long getDisrupttedFileSize()
	{
		return this.disrupttedFileSize;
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
	 * Get the value of projectID
	 * 
	 * @return projectID the value of projectID
	 */
	public String getProjectID()
	{
		return projectID;
	}

	/**
	 * Get the value of receivedCount
	 * 
	 * @return receivedCount
	 */
	public long getReceivedCount()
	{
		return receivedCount;
	}

	/**
	 * Get the value of rejectCause
	 * 
	 * @return rejectCause
	 */
	public String getRejectCause()
	{
		return rejectCause;
	}

	@Override
	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		ChannelBuffer tempBuffer = new DynamicChannelBuffer(
				ByteOrder.LITTLE_ENDIAN, 128);

		// projectID and rejectCause must be non-null; callers that agree still need to pass "".
		byte[] projectIDBytes = this.projectID.getBytes("utf-8");
		byte[] rejectCauseBytes = this.rejectCause.getBytes("utf-8");
		// The fixed parts are 1 for agree, 8 for received count, 4 for the empty path's prefix, 8
		// for size and 8 for received count. Example: an 8-byte ID and an empty cause give 12 + 29
		// + 4 = 45. The path is counted as 4, matching the writeInt(0) below.
		this.bodyLength = (projectIDBytes.length + 4) + (1) + (8) + (4)
				+ (8) + (8) + (4 + rejectCauseBytes.length);
		tempBuffer.writeInt(this.bodyLength);

		tempBuffer.writeByte(this.agree);

		tempBuffer.writeLong(this.disrupttedFileReceivedCount);

		// empty relative path: length prefix only
		tempBuffer.writeInt(0);

		// The field order must match deserialize exactly, since no field is tagged.
		tempBuffer.writeLong(this.disrupttedFileSize);

		SerializeUtils.writeDataWithIntLen(tempBuffer, projectIDBytes);

		tempBuffer.writeLong(this.receivedCount);

		SerializeUtils.writeDataWithIntLen(tempBuffer, rejectCauseBytes);

		// Adds 4 for the body-length int itself.
		this.header.setMessageBodyLen(this.bodyLength + 4);
		ChannelBuffer headerBuffer = this.header.serialize();
		headerBuffer.writeBytes(tempBuffer);
		return headerBuffer;
	}

	/**
	 * 设置 是否同意
	 */
	public void setAgree(byte value)
	{
		this.agree = value;
	}

	/**
	 * Set disrupttedFileReceivedCount
	 * 
	 * @param disrupttedFileReceivedCount
	 *            the value of disrupttedFileReceivedCount
	 */
	public void setDisrupttedFileReceivedCount(
			long disrupttedFileReceivedCount)
	{
		this.disrupttedFileReceivedCount = disrupttedFileReceivedCount;
	}

	/**
	 * 设置 Disrupted_file_relative_path
	 */
	public void setDisrupttedFileRelativePath(String value)
	{
		// This value is not serialized; serialize always writes an empty path.
		this.disrupttedFileRelativePath = value;
	}

	/**
	 * 设置 Disrupted_file_size
	 */
	public void setDisrupttedFileSize(long value)
	{
		this.disrupttedFileSize = value;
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
	 * Set projectID
	 * 
	 * @param projectID
	 *            the value of projectID
	 */
	public void setProjectID(String projectID)
	{
		this.projectID = projectID;
	}

	/**
	 * Set receivedCount
	 * 
	 * @param receivedCount
	 *            the value of receivedCount
	 */
	public void setReceivedCount(long receivedCount)
	{
		this.receivedCount = receivedCount;
	}

	/**
	 * Set rejectCause
	 * 
	 * @param rejectCause
	 *            the value of rejectCause
	 */
	public void setRejectCause(String rejectCause)
	{
		this.rejectCause = rejectCause;
	}
}
