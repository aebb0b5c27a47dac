package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * One data package of a file transfer.
 * 
 * Body (little endian):
 * 	1) body length	4 bytes
 * 	2) data	4-byte length + bytes
 * 	3) index	1 byte
 * 	4) package type	4 bytes
 * 	5) project ID	4-byte length + UTF-8 string
 */
public class FilePackage implements ReqRecord ,RespRecord
{
	/**
	 * 0 is the value used by the constructors that take no type.
	 */
	private int packageType = 0;

	/**
	 * header
	 */
	private Header header;

	/**
	 * data.
	 */
	private byte[] data;

	/**
	 * index.
	 */
	private byte index;

	/**
	 * projectID
	 */
	private String projectID;

	/**
	 * Constructor.
	 */
	public FilePackage()
	{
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
	 * @param data
	 * @param index
	 * @param packageType
	 *            packageType.
	 * @param projectID
	 */
	public FilePackage(int messageID, String userID, String destUserID,
			byte[] data, byte index, int packageType, String projectID)
	{
		this.header = new Header();
		this.header.setClientType(Consts.ClientType.ANDROID.getType());
		this.header.setStartToken((byte) 0xff);
		this.header.setUserID(userID);
		this.header.setDestUserID(destUserID);
		this.header.setMessageID(messageID);
		this.header.setMessageType(Consts.MessageType.FILE_PACKAGE.getType());

		this.data = data;
		this.index = index;
		this.packageType = packageType;
		this.projectID = projectID;

	}

	/***
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param destUserID
	 * @param data
	 * @param index
	 * @param projectID
	 */
	public FilePackage(int messageID, String userID, String destUserID,
			byte[] data, byte index, String projectID)
	{
		this(messageID, userID, destUserID, data, index, 0, projectID);
	}

	/**
	 * Constructor.
	 * 
	 * @param messageID
	 *            messageID.
	 * @param userID
	 *            userID.
	 * @param data
	 * @param index
	 * @param packageType
	 * @param projectID
	 */
	public FilePackage(int messageID, String userID, byte[] data, byte index,
			int packageType, String projectID)
	{
		// The given packageType is sent.
		this(messageID, userID, "_0", data, index, packageType, projectID);
	}
	/**
	 * The body length is read and discarded. The data length is checked against the readable bytes
	 * before the array is allocated, so a negative or oversized length fails before any
	 * allocation.
	 */
	@Override
	public void deserialize(ChannelBuffer buffer)
			throws UnsupportedEncodingException
	{
		buffer.readInt();
		int dataLength = buffer.readInt();
		if (dataLength < 0 || dataLength > buffer.readableBytes())
		{
			throw new IndexOutOfBoundsException("Invalid data length: "
					+ dataLength);
		}
		byte[] datas = new byte[dataLength];
		buffer.readBytes(datas);
		this.data = datas;
		this.index = buffer.readByte();
		this.packageType = buffer.readInt();
		this.projectID = SerializeUtils.readStrIntLen(buffer);

	}

	/**
	 * Get data
	 * 
	 * @return data
	 */
	public byte[] getData()
	{
		return data;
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
	 * Get the value of index
	 * 
	 * @return index
	 */
	public byte getIndex()
	{
		return index;
	}

	/**
	 * Get packageType
	 * 
	 * @return packageType
	 */
	public int getPackageType()
	{
		return packageType;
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

		ChannelBuffer tempBuffer = new DynamicChannelBuffer(
				ByteOrder.LITTLE_ENDIAN, 128);

		// The sum covers 4 for the data prefix, 1 for the index, 4 for the type and 4 for the
		// project ID prefix. Example: 2048 data bytes and a 10-byte ID give 2048 + 13 + 10 = 2071.
		// data and projectID must be non-null.
		int length = this.data.length + 4 + 1 + 4 + 4
				+ this.projectID.getBytes("utf-8").length;
		tempBuffer.writeInt(length);

		SerializeUtils.writeDataWithIntLen(tempBuffer, this.data);

		tempBuffer.writeByte(this.index);

		tempBuffer.writeInt(this.packageType);

		SerializeUtils.writeDataWithIntLen(tempBuffer,
				this.projectID.getBytes("utf-8"));

		// Adds 4 for the body-length field itself, as the other messages do.
		this.header.setMessageBodyLen(length + 4);
		ChannelBuffer headerBuffer = this.header.serialize();
		headerBuffer.writeBytes(tempBuffer);

		return headerBuffer;
	}

	/**
	 * Set data
	 * 
	 * @param data
	 *            the value of data
	 */
	public void setData(byte[] data)
	{
		this.data = data;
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
	 * Set the value of index
	 * 
	 * @param index
	 *            new value of index
	 */
	public void setIndex(byte index)
	{
		this.index = index;
	}

	/**
	 * Set packageType
	 * 
	 * @param packageType
	 *            the value of packageType
	 */
	public void setPackageType(int packageType)
	{
		this.packageType = packageType;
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
