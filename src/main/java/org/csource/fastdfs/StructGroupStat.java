/*
 * Describes one fixed-size binary record of group statistics and fills its fields from a byte
 * array. The static block lays out eleven fields back to back: a 17-byte name, then ten 8-byte
 * numbers. setFields reads each field through the StructBase helpers, using the offsets in
 * fieldsArray.
 */
package org.csource.fastdfs;

/**
 * structure of group stat
 */

public class StructGroupStat extends StructBase
{
	protected static final int FIELD_INDEX_GROUP_NAME = 0;
	protected static final int FIELD_INDEX_FREE_MB = 1;
	protected static final int FIELD_INDEX_TRUNK_FREE_MB = 2;
	protected static final int FIELD_INDEX_STORAGE_COUNT = 3;
	protected static final int FIELD_INDEX_STORAGE_PORT = 4;
	protected static final int FIELD_INDEX_STORAGE_HTTP_PORT = 5;
	protected static final int FIELD_INDEX_ACTIVE_COUNT = 6;
	protected static final int FIELD_INDEX_CURRENT_WRITE_SERVER = 7;
	protected static final int FIELD_INDEX_STORE_PATH_COUNT = 8;
	protected static final int FIELD_INDEX_SUBDIR_COUNT_PER_PATH = 9;
	protected static final int FIELD_INDEX_CURRENT_TRUNK_FILE_ID = 10;
	/**
	 * Indexed by the FIELD_INDEX constants. Record order follows these indexes, not the order of
	 * field declarations: activeCount (index 6) comes before currentWriteServer (index 7).
	 */
	protected static FieldInfo[] fieldsArray = new FieldInfo[11];

	/**
	 * Length of one record in bytes, set once when the class loads.
	 */
	protected static int fieldsTotalSize;

	protected String groupName;
	protected long freeMB;
	protected long trunkFreeMB;
	protected int storageCount;
	protected int storagePort;
	protected int storageHttpPort;
	protected int currentWriteServer;
	protected int activeCount;
	protected int storePathCount;
	protected int subdirCountPerPath;
    protected int currentTrunkFileId;

	/**
	 * Resulting offsets: name 0, freeMB 17, trunkFreeMB 25, storageCount 33, ports at 41 and 49,
	 * activeCount 57, currentWriteServer 65, storePathCount 73, subdirCountPerPath 81,
	 * currentTrunkFileId 89.
	 */
	static
	{
		int offset = 0;

		fieldsArray[0] = new FieldInfo("groupName", offset, 17);
		offset += 17;

		fieldsArray[1] = new FieldInfo("freeMB", offset, 8);
		offset += 8;

		fieldsArray[2] = new FieldInfo("trunkFreeMB", offset, 8);
		offset += 8;

		fieldsArray[3] = new FieldInfo("storageCount", offset, 8);
		offset += 8;

		fieldsArray[4] = new FieldInfo("storagePort", offset, 8);
		offset += 8;

		fieldsArray[5] = new FieldInfo("storageHttpPort", offset, 8);
		offset += 8;

		fieldsArray[6] = new FieldInfo("activeCount", offset, 8);
		offset += 8;

		fieldsArray[7] = new FieldInfo("currentWriteServer", offset, 8);
		offset += 8;

		fieldsArray[8] = new FieldInfo("storePathCount", offset, 8);
		offset += 8;

		fieldsArray[9] = new FieldInfo("subdirCountPerPath", offset, 8);
		offset += 8;

		fieldsArray[10] = new FieldInfo("currentTrunkFileId", offset, 8);
		offset += 8;

		// 17 + 10 × 8 = 97 bytes per record.
		fieldsTotalSize = offset;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public long getFreeMB()
	{
		return freeMB;
	}

	public long getTrunkFreeMB()
	{
		return trunkFreeMB;
	}

	public int getStorageCount()
	{
		return storageCount;
	}

	public int getActiveCount()
	{
		return activeCount;
	}

	public int getStoragePort()
	{
		return storagePort;
	}

	public int getStorageHttpPort()
	{
		return storageHttpPort;
	}

	public int getCurrentWriteServer()
	{
		return currentWriteServer;
	}

	public int getStorePathCount()
	{
		return storePathCount;
	}

	public int getSubdirCountPerPath()
	{
		return subdirCountPerPath;
	}

	public int getCurrentTrunkFileId()
	{
		return currentTrunkFileId;
	}

	@Override
	public void setFields(byte[] bs, int offset)
	{
		groupName = stringValue(bs, offset, fieldsArray[FIELD_INDEX_GROUP_NAME]);
		freeMB = longValue(bs, offset, fieldsArray[FIELD_INDEX_FREE_MB]);
		trunkFreeMB = longValue(bs, offset, fieldsArray[FIELD_INDEX_TRUNK_FREE_MB]);
		storageCount = intValue(bs, offset, fieldsArray[FIELD_INDEX_STORAGE_COUNT]);
		storagePort = intValue(bs, offset, fieldsArray[FIELD_INDEX_STORAGE_PORT]);
		storageHttpPort = intValue(bs, offset, fieldsArray[FIELD_INDEX_STORAGE_HTTP_PORT]);
		activeCount = intValue(bs, offset, fieldsArray[FIELD_INDEX_ACTIVE_COUNT]);
		currentWriteServer = intValue(bs, offset, fieldsArray[FIELD_INDEX_CURRENT_WRITE_SERVER]);
		storePathCount = intValue(bs, offset, fieldsArray[FIELD_INDEX_STORE_PATH_COUNT]);
		subdirCountPerPath = intValue(bs, offset, fieldsArray[FIELD_INDEX_SUBDIR_COUNT_PER_PATH]);
        currentTrunkFileId = intValue(bs, offset, fieldsArray[FIELD_INDEX_CURRENT_TRUNK_FILE_ID]);
	}

	/**
	 * Lets callers size or step through record buffers without knowing the layout.
	 */
	public static int getFieldsTotalSize()
	{
		return fieldsTotalSize;
	}

}
