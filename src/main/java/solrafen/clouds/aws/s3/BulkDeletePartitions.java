package solrafen.clouds.aws.s3;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits keys for bulk delete into arrays of at most the given size. Keys for partial files are
 * held apart to be aborted instead of deleted.
 */
public class BulkDeletePartitions {
  /** Default partition size for bulk delete */
  static final int DEFAULT_PARTITION_SIZE = 1000;
  
  /** Session to retrieve service config helpers */
  private StorageSession mStorageSession;
  
  /** keys to abort and not delete */
  private List<String> mKeysToAbort = new ArrayList<String>();
  
  /** resulted partition */
  private List<String[]> mKeysToDelete = new ArrayList<String[]>();

  /** Constructor */ 
  public BulkDeletePartitions(List<String> pKeys, int pMaxPartitionSize,
          StorageSession pStorageSession) {
    mStorageSession = pStorageSession;
    
    /** to only delete list */
    List<String> keysToDelete = new ArrayList<String>();
    
    /** Need to abort partial files and add s3fox folder if need be */
    for (String key : pKeys) {
      // Partial files go only to the abort list and are never deleted here, and the S3Fox check is
      // skipped for them.
      if (isPartialFileName(key)) {
        mKeysToAbort.add(key);
      } else {
        if (hasS3FoxFolderSupport() && isDirectory(key)) {
          // The S3Fox marker is added just before its directory key, so both sit in the same
          // partition or in adjacent ones.
          keysToDelete.add(toS3FoxDirectoryKey(key));
        }
        keysToDelete.add(key);
      }
    }
    
    /** Now partition */
    mKeysToDelete = partitionKeyList(keysToDelete, pMaxPartitionSize);
  }
  
  /** Utility to partition large set of keys for bulk delete */
  private List<String[]> partitionKeyList(List<String> pList, int pPartitionSize) {
    /** Loop thru the list */
    int startIndex = 0;
    // Example: 2500 keys with size 1000 give partitions of 1000, 1000 and 500. An empty list gives
    // no partitions.
    int endIndex = Math.min(startIndex + pPartitionSize, pList.size());
    
    /** Create partitions */
    List<String[]> partitions = new ArrayList<String[]>();
    while (startIndex < pList.size()) {
      List<String> partition = pList.subList(startIndex, endIndex);
      partitions.add(partition.toArray(new String[partition.size()]));
      
      /** Next batch */
      startIndex += pPartitionSize;
      endIndex = Math.min(startIndex + pPartitionSize, pList.size());
    }
    
    return partitions;
  }
  
  private boolean hasS3FoxFolderSupport() {
    return mStorageSession.getServiceConfig().hasS3FoxFolderSupport();
  }
  
  private boolean isPartialFileName(String pKey) {
    return mStorageSession.isPartialFileName(pKey);    
  }
  
  private boolean isDirectory(String pKey) {
    return mStorageSession.isDirectory(pKey);
  }
  
  private String toS3FoxDirectoryKey(String pKey) {
    // Drops the last character, so "a/b/" becomes "a/b_$folder$".
    return pKey.substring(0, pKey.length() - 1) + "_$folder$";
  }
  
  /**
   * @return the mKeysToAbort
   */
  public List<String> getKeysToAbort() {
    return mKeysToAbort;
  }
  
  /**
   * @return the mKeysToDelete
   */
  public List<String[]> getKeysToDelete() {
    return mKeysToDelete;
  }
}
