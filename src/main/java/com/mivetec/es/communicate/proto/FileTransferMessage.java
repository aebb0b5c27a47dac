package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Request to start a file transfer.
 * 
 * Body (little endian):
 * 	1) body length	4 bytes
 * 	2) comment	4-byte length + UTF-8 string
 * 	3) is folder	1 byte
 * 	4) last update time	8 bytes
 * 	5) origin path	4-byte length + UTF-8 string
 * 	6) project ID	4-byte length + UTF-8 string
 * 	7) total size	8 bytes
 */
public class FileTransferMessage implements ReqRecord ,RespRecord
{
	/**
	 * body length.
	 */
	private int bodyLength;

	/**
	 * comment
	 */
	private String comment;

	/**
	 * isFolder
	 */
	private byte isFolder = 0;

	/**
	 * lastUpdateTime
	 */
	private long lastUpdateTime;

	/**
	 * originPath
	 */
	private String originPath;

	/**
	 * header
	 */
	private Header header;

	/**
	 * projectID
	 */
	private String projectID;

	/**
	 * totalSize
	 */
	private long totalSize;

	/**
	 * Used before deserialize. header is null until setHeader is called.
	 */
	public FileTransferMessage()
	{
	}

	/**
	 * Constructor. The last update time is taken from the file at originPath.
	 *
	 * @param messageID messageID.
	 * @param userID userID.
	 * @param originPath
	 * @param projectID
	 * @param totalSize
	 * @param comment
	 */
	public FileTransferMessage(int messageID, String userID,
			String originPath, String projectID, long totalSize, String comment)
	{
		this.header = new Header();
		this.header.setClientType(Consts.ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID("_0");
		this.header.setMessageID(messageID);
		this.header.setMessageType(Consts.MessageType.FILE_TRANSFER.getType());

		this.comment = comment;
		this.originPath = originPath;
		this.projectID = projectID;
		this.totalSize = totalSize;
		// File.lastModified returns 0 when the file does not exist or cannot be read, so 0 is sent
		// in that case.
		this.lastUpdateTime = new File(originPath).lastModified();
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
	 * @param originPath
	 * @param projectID
	 * @param totalSize
	 * @param comment
	 */
	public FileTransferMessage(int messageID, String userID,
			String destUserID, String originPath, String projectID,
			long totalSize, String comment)
	{
			// The destination is replaced after the delegate sets "_0", so the last-modified time
			// is still read from originPath.
			this(messageID, userID, originPath, projectID, totalSize, comment);
			this.header.setDestUserID(destUserID);
	}

	/**
	 * The fields are read in the order serialize writes them. isFolder is read here, but no setter
	 * exists, so on the sending side it stays 0.
	 */
	@Override
	public void deserialize(ChannelBuffer buffer)
			throws UnsupportedEncodingException
	{
		this.bodyLength = buffer.readInt();
		this.comment = SerializeUtils.readStrIntLen(buffer);
		this.isFolder = buffer.readByte();
		this.lastUpdateTime = buffer.readLong();
		this.originPath = SerializeUtils.readStrIntLen(buffer);
		this.projectID = SerializeUtils.readStrIntLen(buffer);
		this.totalSize = buffer.readLong();

	}

	/**
	 * Get comment
	 * 
	 * @return comment
	 */
	public String getComment()
	{
		return comment;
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
	 * Get isFolder
	 * 
	 * @return isFolder
	 */
	public byte getIsFolder()
	{
		return isFolder;
	}

	/**
	 * Get the value of lastUpdateTime
	 * 
	 * @return lastUpdateTime
	 */
	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	/**
	 * Get the value of originPath
	 * 
	 * @return originPath
	 */
	public String getOriginPath()
	{
		return originPath;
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
	 * Get the value of totalSize
	 * 
	 * @return totalSize
	 */
	public long getTotalSize()
	{
		return totalSize;
	}

	@Override
	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		ChannelBuffer tempBuffer = new DynamicChannelBuffer(
				ByteOrder.LITTLE_ENDIAN, 128);

		// comment, originPath and projectID must all be non-null; a null comment throws here.
		byte[] commentBytes = this.comment.getBytes("UTF-8");
		byte[] originPathBytes = this.originPath.getBytes("UTF-8");
		byte[] projectIDBytes = this.projectID.getBytes("UTF-8");

		// The sum covers 1 for isFolder, 8 for lastUpdateTime, 8 for totalSize and a 4-byte prefix
		// for each string. Example: three empty strings give 4 + 1 + 8 + 4 + 4 + 8 = 29.
		this.bodyLength = (commentBytes.length + 4) + (1) + (8)
				+ (4 + originPathBytes.length) + (4 + projectIDBytes.length)
				+ (8);

		tempBuffer.writeInt(this.bodyLength);

		SerializeUtils.writeDataWithIntLen(tempBuffer, commentBytes);

		tempBuffer.writeByte(this.isFolder);

		tempBuffer.writeLong(this.lastUpdateTime);

		SerializeUtils.writeDataWithIntLen(tempBuffer, originPathBytes);

		SerializeUtils.writeDataWithIntLen(tempBuffer, projectIDBytes);

		tempBuffer.writeLong(this.totalSize);

		// Adds 4 for the body-length int itself.
		this.header.setMessageBodyLen(this.bodyLength + 4);
		ChannelBuffer headerBuffer = this.header.serialize();
		headerBuffer.writeBytes(tempBuffer);
		return headerBuffer;
	}

	/**
	 * Set comment
	 * 
	 * @param comment
	 *            the value of comment
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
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
	 * Set the value of lastUpdateTime
	 * 
	 * @param lastUpdateTime
	 *            new value of lastUpdateTime
	 */
	public void setLastUpdateTime(long lastUpdateTime)
	{
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Set the value of originPath
	 * 
	 * @param originPath
	 *            new value of originPath
	 */
	public void setOriginPath(String originPath)
	{
		this.originPath = originPath;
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
	 * Set the value of totalSize
	 * 
	 * @param totalSize
	 *            new value of totalSize
	 */
	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}
}
