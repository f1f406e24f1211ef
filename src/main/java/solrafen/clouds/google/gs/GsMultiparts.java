package solrafen.clouds.google.gs;

import solrafen.clouds.aws.s3.AsConstants;
import solrafen.clouds.aws.s3.S3Acl;
import solrafen.clouds.aws.s3.S3Errors;
import solrafen.clouds.aws.s3.StorageSession;
import solrafen.clouds.google.gs.model.GsPartialFile;
import solrafen.clouds.google.gs.model.GsTransferPart;
import solrafen.clouds.google.gs.model.GsUploadTransfer;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class implementing Multipart operations. The GS Multipart operations
 * are implemented according to the following scheme:
 * <ul>
 * <li>A partial object, named as the target key plus the configured partial extension, is created to store
 * the JSON representation of the GS multipart upload. The metadata for this
 * object will be the given metadata PLUS <code>Solrafen.gssession.multipart-Id</code>,
 * <code>Solrafen.gssession.multipart-Lcb</code> and <code>Solrafen.gssession.segments-Dir</code>.</li>
 * <li>The uploaded segments are stored as objects under the segments prefix of the partial file.</li>
 * <li>On finalization the segments are composed into the target object, at most 32 components per compose.</li>
 * </ul>
 */
public class GsMultiparts implements AsConstants {

	private static final Logger sLog = LoggerFactory.getLogger(GsMultiparts.class);

	//The service this multipart object operates on
	private final GsSession mConnector;

	//The browse job executor actually used
	private final JobExecutor mExecutor;

	/**
	 * Uses the session's browse executor, creating it if needed.
	 */
	public GsMultiparts(GsSession pSession) {
		this(pSession, null);
	}

	public GsMultiparts(GsSession pSession, JobExecutor pExecutor) {
		if (pSession == null) {
			throw new IllegalArgumentException("Null session not allowed.");
		}
		
		mConnector = pSession;
		
		if (pExecutor == null) {
			pExecutor = mConnector.getOrCreateBrowseExecutor();
		}
		mExecutor = pExecutor;
	}
	
	/**
	 * Returns the bucket and key of a URI.
	 */
	private Browsable.BucketAndKey getBucketAndKey(URI pUri) {
		return mConnector.getBucketAndKey(pUri, false, false);
	}	
	
	public void deleteFile(URI pUri) throws IOException, ServiceException {
		Browsable.BucketAndKey bn = getBucketAndKey(pUri);
		mConnector.deleteObject(bn.getBucket(), bn.getKey());
	}

	/**
	 * Checks if the given folder exists in the underlying service.
	 */
	public boolean directoryExists(URI pUri) throws IOException, ServiceException {
		Browsable.BucketAndKey bn = getBucketAndKey(pUri);
		return mConnector.directoryExists(bn.getBucket(), bn.getKey());
	}

	/**
	 * Checks if a given file exists in the underlying service.
	 */
	public boolean fileExists(URI pUri) throws IOException, ServiceException {
		Browsable.BucketAndKey bn = getBucketAndKey(pUri);
		return mConnector.getObjectProperties(bn.getBucket(), bn.getKey()) != null;
	}

	/**
	 * List the storage-parts of a partial multipart.
	 * pPartial Must identify a GSObject that represents a valid GS Multipart upload
	 * parameter <code>pTargetKey</code> must be the name of the final file created by the multipart upload
	 * parameter <code>pSegmentPrefix</code> must be the prefix of the segments of the multipart upload
	 */
	private StorageObject[] listStorageParts(GSObject pPartial, String pTargetKey, String pSegmentPrefix) throws IOException, ServiceException {

		//Validate is object is a valid Multipart
		if (!GsPartialFile.isMultipartUpload(pPartial)) {
			// A partial object without multipart metadata has no segments, so nothing is listed.
			return GsTransferPart.NO_STORAGE_PART;
		}

		StorageSession.StorageBrowseResult br = mConnector.listBucketContent(pPartial.getBucketName(), pSegmentPrefix, true, false, false);
		StorageObject[] allParts = br.getObjects();

		if (sLog.isDebugEnabled()) {
			sLog.debug("Found a previously started upload for [" + pTargetKey + "] with [" 
			+ allParts.length + "] parts.");
			
			if (sLog.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder("parts: ");
				for (StorageObject up : allParts) {
					sb.append("\n    upload-part: " + up.getName() + ", bucket: " + up.getBucketName() + ", size: " + up.getContentLength());
				}
				sLog.trace(sb.toString());
			}
		}

		return allParts;
	}

	/** Return the GsPartialFile for the given URI */
	public GsPartialFile getPartialFile(URI pUri, long pFinalSize, long pPartSize) throws IOException, ServiceException {
		if (sLog.isDebugEnabled()) {
			sLog.debug("Looking for partial file for [" + pUri.getPath() + "]");
		}
		Browsable.BucketAndKey bn = getBucketAndKey(pUri);
		GSObject partial = (GSObject) (mConnector.getObjectProperties(bn.getBucket(), bn.getKey() + mConnector.getPartialExt()));
		if (partial == null) {
			return null; //No partial file present
		}
		// -1 marks an unknown modification time.
		long lastMod = partial.getLastModifiedDate() != null? partial.getLastModifiedDate().getTime() : -1L;		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mConnector.download(partial.getBucketName(), partial.getKey(), null, null, baos);
		byte[] data = baos.toByteArray();
		// An empty partial body is rebuilt from the object's metadata with the given final size
		// and part size instead of being parsed.
		GsPartialFile result = (data.length > 0) ? GsPartialFile.fromJson(data, lastMod)
			: GsPartialFile.createPartialFile(partial, bn.getKey(), partial.getKey(), pFinalSize, pPartSize);
		result.setStorageObject(partial);
		return result;
	}
	
	/** Returns the patial length of a upload given the corresponding partial object and key. */
	public long getMultipartUploadLength(StorageObject pFile, String pKey) throws IOException, ServiceException {
		// A null file counts as nothing uploaded.
		final GSObject partial = (GSObject)pFile;
		if (partial == null) {
			return 0L;
		}
		String segmentPrefix = GsPartialFile.getSegmentsPrefix(partial, pKey);
		StorageObject[] parts = listStorageParts(partial, pKey, segmentPrefix);
		if (parts.length == 0) {
			return 0L;
		}
		// Sizes are -1 because only the parts matter here; the result is the count of bytes
		// covered without gaps from offset 0.
		GsUploadTransfer transfer = new GsUploadTransfer(GsPartialFile.createPartialFile(partial, pKey, pKey + mConnector.getPartialExt(), -1L, -1L),
			null, null, null, GsTransferPart.toTransferParts(segmentPrefix, parts), true);	
		return transfer.getLowestContiguousByte();
	}
	
	

	/** List the storage-parts of the given GsPartialFile. */
	public StorageObject[] listStorageParts(GsPartialFile pPartial) throws IOException, ServiceException {
		if (pPartial == null) {
			throw new IllegalArgumentException("Null multipart not allowed.");
		}
		GSObject upload = pPartial.getStorageObject();
		return listStorageParts(upload, pPartial.getTargetKey(), pPartial.getSegmentPrefix());
	}

	/** List the GS objects that form the given GsPartialFile. */
	public GsTransferPart[] listParts(GsPartialFile pPartial) throws IOException, ServiceException {
		return GsTransferPart.toTransferParts(pPartial.getSegmentPrefix(), listStorageParts(pPartial));
	}

	/** Delete all GS file given. */
	void deleteAll(StorageObject[] pParts) throws IOException, ServiceException {
		// Null or empty input deletes nothing.
		if (pParts == null || pParts.length == 0) {
			return;
		}
		// All objects are deleted from the bucket of the first one, so callers must pass objects
		// of a single bucket.
		String bucketName = pParts[0].getBucketName();
		List<String> keys = new ArrayList<String>();
		for (StorageObject storageObject : pParts) {
			keys.add(storageObject.getKey());
		}
		mConnector.deleteObjects(bucketName, keys);
	}

	/**
	 * Deletes the given multipart upload: the partial object and its parts. If the object is not
	 * a multipart upload only the partial object is deleted.
	 * <p>
	 * @param pUpload The GSObject representing the multipart.
	 * @param pTargetKey The corresponding target key being multipart.
	 * @throws IOException If an I/O problem happened or a delete call failed.
	 * @throws ServiceException If access errors happened.
	 */
	public void deleteMultipartUpload(GSObject pUpload, String pTargetKey) throws IOException, ServiceException {
		if (pUpload == null) {
			throw new IllegalArgumentException("Null GSObject not allowed.");
		}
		String bucket = pUpload.getBucketName();
		// Parts are listed from the given object's metadata before the partial object is deleted.
		StorageObject[] parts = listStorageParts(pUpload, pTargetKey, GsPartialFile.getSegmentsPrefix(pUpload, pTargetKey));
		mConnector.deleteObject(bucket, pUpload.getKey(), false);
		for (StorageObject so : parts) {
			// deleteAll uses the first element's bucket, so every part is given the upload's
			// bucket.
			so.setBucketName(bucket);
		}
		deleteAll(parts);
	}
	
	/**
	 * Deletes the given multipart upload.
	 * <p>
	 * @param pUpload The upload to be deleted.
	 * @throws IOException If an I/O problem happened or a delete call failed.
	 * @throws ServiceException If access errors happened.
	 */
	public void deleteMultipartUpload(GsUploadTransfer pUpload) throws IOException, ServiceException {
		if (pUpload == null) {
			throw new IllegalArgumentException("Null multipart not allowed.");
		}
		deleteMultipartUpload(pUpload.getPartialObject(), pUpload.getTargetKey());
	}
	
	/**
	* Starts a new multipart upload. This multipart is implemented by creating a partial file in the same
	* location that the final file will be created. Its name is created by appending 
	* the configured partial extension to the end of the selected name.
	*/
	public GsPartialFile startMultipartUpload(URI pUri, S3Acl pAcl, Map<String, Object> pMetaData, long pFinalSize,
		long pPartSize, String pTransferId, TransferSection pSection) throws IOException, ServiceException 
	{
		if (sLog.isDebugEnabled()) {
			sLog.debug("Preparing upload to [" + pUri.getPath() + "], transfer-id ["+pTransferId+"], final size ["+pFinalSize+"], part-size [" + pPartSize + "], section ["+pSection+"]");
		}
		
		// Generated JSON object and name from the given parameters
		String partialExt = mConnector.getPartialExt();
		String segmentsDir = mConnector.getSegmentsDirectory();
		// The target is written later under bn.getKey() plus partialExt; the partial file records
		// the same extension and segments directory.
		GsPartialFile partial = GsPartialFile.createPartialFile(pUri, mConnector.getPartialExt(), mConnector.getSegmentsDirectory(), pFinalSize, pPartSize, pTransferId);
		
		// Only the first section of a transfer carries the transfer unique id into the partial
		// file.
		if (pSection !=null && pSection.isFirst()) {
			partial.setTransferUniqueId(pSection.getTransferUniqueId());
		}
		
		byte[] bytes = partial.toJsonBytes();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		int len = bytes.length;

		// merge in more meta-data recognized for GS
		Map<String, Object> metadata = pMetaData;
		// When the caller passes a map it is modified in place with the GS keys below.
		if (metadata == null) {
			metadata = new HashMap<String, Object>();
		}	
		// The lowest contiguous byte starts at zero for a new upload.
		metadata.put("Solrafen.gssession.multipart-Lcb", "0");
		// Without a transfer id a random UUID identifies the upload.
		metadata.put("Solrafen.gssession.multipart-Id", pTransferId == null ? UUID.randomUUID().toString() : pTransferId);
		metadata.put("Solrafen.gssession.segments-Dir", segmentsDir);

		// Create raw partial object and store it (json object)
		Browsable.BucketAndKey bn = mConnector.getBucketAndKey(pUri, false, false);
		GSObject so = mConnector.upload(bn.getBucket(), bn.getKey() + partialExt, bais, len, pAcl, metadata);
		// Copies the metadata onto the returned object so it matches what was stored.
		so.addAllMetadata(metadata);
		partial.setStorageObject(so);
		return partial;
	}
	
	/**
	 * Takes keys from the half-open range [start, end). A null array gives null, start equal to
	 * end gives an empty array, and an out-of-range or reversed range throws.
	 */
	static String[] toComponentNames(StorageObject[] pObjects, int pStartIndex, int pEndIndex) {
		if(pObjects == null) {
			return null;
		}
		if(pStartIndex < 0) {
			throw new ArrayIndexOutOfBoundsException(pStartIndex);
		}
		if(pEndIndex > pObjects.length) {
			throw new ArrayIndexOutOfBoundsException(pEndIndex);
		}
		if(pStartIndex > pEndIndex) {
			throw new ArrayIndexOutOfBoundsException(pEndIndex - pStartIndex);
		}
		String[] result = new String[ pEndIndex - pStartIndex ];
		int count = 0;
		for(int i=pStartIndex; i < pEndIndex; i++) {
			result[count++] = pObjects[i].getKey();
		}
		return result;
	}
	
	static String[] toComponentNames(StorageObject[] pObjects) {
		return toComponentNames(pObjects, 0, pObjects.length);
	}
	
	/** Used only internally for compose. */
	static class CompositeObject {
		private final String mKey;
		private final String[] mComponents;
		private final boolean mDeleteParts;
		
		CompositeObject(String pKey, String[] pComponents, boolean pDeleteParts) {
			mKey = pKey;
			mComponents = pComponents;
			mDeleteParts = pDeleteParts;
		}
		
		public String getKey() {
			return mKey;
		}
		
		public String[] getComponents() {
			return mComponents;
		}
		
		public boolean isDeleteParts() {
			return mDeleteParts;
		}
	}
	
	/**
	 * Composes the list of objects given. Compose is limited to a list no larger than 32 items so multiple compose operations
	 * could be needed.
	 */
	class ComposeJob extends BaseTransferJob<Void>
	{
		private final String mBucket;
		private final List<CompositeObject> mFiles;
		
		ComposeJob(String pBucket, List<CompositeObject> pFiles)
		{
			mBucket = pBucket;
			mFiles = pFiles;
		}
		
		@Override
		protected void initializeTransfer() throws Exception
		{
			super.initializeTransfer();
			// Each job installs the session's retry handler on itself before running.
			S3Errors.setRetryHandlerTo(mConnector, this);
		}
		
		public void runImpl() throws Throwable {
			// Composites of one job run one after another; parallelism comes only from the number
			// of jobs.
			for (CompositeObject so : mFiles) {
				mConnector.compose(mBucket, so.getKey(), so.getComponents(), null, so.isDeleteParts());
			}
		}

		@Override
		public Void getResult() {
			return null;
		}
	}
	
	/**
	 * Deletes the list of objects given
	 */
	class DeleteJob extends BaseTransferJob<Void>
	{
		private List<StorageObject> mFiles = new ArrayList<StorageObject>();
		
		@Override
		protected void initializeTransfer() throws Exception
		{
			super.initializeTransfer();
			S3Errors.setRetryHandlerTo(mConnector, this);
		}
		
		public void runImpl() throws Throwable {
			for (StorageObject so : mFiles) {
				mConnector.deleteObject(so.getBucketName(), so.getKey(), false);
			}
		}
		
		void addFileToDelete(StorageObject pFile)
		{
			mFiles.add(pFile);
		}

		@Override
		public Void getResult() {
			return null;
		}
	}
	
	/**
	 * Execute compose options for a list of objects.
	 */
	void submitComposeJobs(String pBucket, List<CompositeObject> pComposites) throws IOException, ServiceException {
		if (pComposites == null || pComposites.size() == 0) {
			//Nothing to do
			return;
		}
		int maxThreads = mConnector.getServiceConfig().getBrowseMaxThreads();
		if (maxThreads > pComposites.size()) {
			maxThreads = pComposites.size();		
		}
		ComposeJob[] cmps = new ComposeJob[maxThreads];
		// Splits the composites into equal slices with the remainder in the last job, e.g. 10
		// composites on 4 threads gives slices of 2, 2, 2 and 4.
		int count = pComposites.size() / maxThreads;
		for (int i=0; i < maxThreads; i++) {
			int low = i * count;
			int len = low + count;
			if (i == maxThreads-1) {
				len = pComposites.size();
			}
			// The slices are views of the caller's list, which must not change until all jobs
			// finish.
			List<CompositeObject> sub = pComposites.subList(low, len);
			cmps[i] = new ComposeJob(pBucket, sub);
		}
		for (ComposeJob job: cmps)
		{
			if (job != null) {
				mExecutor.submit(job);
			}
		}
		// Waits for every job. IOException and ServiceException are rethrown as they are; any
		// other error is wrapped in an IOException.
		WaitForAll wfa = new WaitForAll(cmps);
		wfa.run();
		if (wfa.getError() != null) {
			if (wfa.getError() instanceof IOException )
			{
				throw (IOException)wfa.getError();
			}
			else if (wfa.getError() instanceof ServiceException )
			{
				throw (ServiceException)wfa.getError();
			}
			else
			{
				IOException io = new IOException("Failed composing parts: "+ wfa.getError());
				io.initCause(wfa.getError());
				throw io;
			}
		}
	}
		
	/**
	 * Creates the composite of the given parts by using a temporary prefix.
	 * Each composite will be composed of 32 or fewer items. This method returns an array with no more than 32 items.
	 */
	StorageObject[] createComposite(String pComposePrefix, String pBucket, StorageObject[] pParts) throws ServiceException, IOException {
		//Array to be returned with NO more than 32 items
		StorageObject[] result = pParts; 
		String key;
		
		//Number of loop execution
		int count = 1;
		// First-round components are the caller's parts and are not deleted here; from the second
		// round on the components are intermediates and are deleted once composed.
		boolean deleteAfterCompose = false;
		
		while (result.length > 32) {
			StorageObject[] parts = result;
			//If the initial size is larger than 1024, it will take more than 1 compose-compose operation
			List<StorageObject> temps = new ArrayList<StorageObject>((parts.length + 32 - 1) / 32);
			int k1 = 0; 
			int k2 = 0;
			List<CompositeObject> toCompose = new ArrayList<CompositeObject>();
			while (k2 < parts.length) {
				k2 += 32;
				if (k2 > parts.length) {
					k2 = parts.length;
				}
				StorageObject composite = null;
				// A group holding a single item is passed through unchanged, since composing one
				// object would only copy it.
				if (k2 - k1 > 1) {
					// count keeps rising across rounds, so intermediate keys never repeat, e.g.
					// prefix1 to prefix35, then prefix36 and prefix37.
					key = pComposePrefix + count;
					count += 1;
					composite = new GSObject(key);
					composite.setBucketName(pBucket);
					toCompose.add(new CompositeObject(key, toComponentNames(parts, k1, k2), deleteAfterCompose));
				} else {
					composite = parts[k1];
				}
				temps.add(composite);
				k1 = k2;
			}
			submitComposeJobs(pBucket, toCompose);
			deleteAfterCompose = true;
			result = temps.toArray(new StorageObject[temps.size()]);
		} //while (result.length > 32)
		return result;
	}
	
	/**
	 * Finalizes the given multipart upload.
	 */
	public void finalizeMultipartUpload(GsUploadTransfer pUpload) throws IOException, ServiceException {
		String etag = finalizeMultipartUpload(pUpload.getBucket(), pUpload.getTargetKey(), pUpload.getPartialKey(), pUpload.getComposePrefix(), pUpload.getComposeMetadata(), pUpload.getStorageObjectParts());
		pUpload.setCompletedMark(etag);
	}	
	
	String finalizeMultipartUpload(String pBucket, String pTargetKey, String pPartialKey, String pComposePrefix, 
		Map<String, Object> pComposeMetadata, StorageObject[] parts) throws IOException, ServiceException {
		if (sLog.isDebugEnabled()) {
			sLog.debug("Finalizing multipart to [" + GsSession.format(pBucket, pTargetKey) + "]");
		}
		String composePrefix = pComposePrefix;
		// Removes intermediates left under the compose prefix by an earlier attempt before
		// composing again.
		StorageSession.StorageBrowseResult br = mConnector.listBucketContent(pBucket, composePrefix, true, false, false);
		//Delete all temporary files
		deleteAll(br.getObjects());

		StorageObject[] temporary = null;
		// With at most 32 parts a single compose builds the target, and the parts are deleted as
		// part of that compose.
		if (parts.length > 32) {
			//This is for large sets of objects. Each compose operation is limited to 32 items. So if 
			//there are more than that, we will compose intermediates first up to 32 items and then group the
			//intermediates in groups of 32.
			temporary = createComposite(composePrefix, pBucket, parts);
		}
		String result = null;
		Map<String, Object> meta = pComposeMetadata;
		if (temporary != null) {
			//If we have temporary objects, they will be now the final parts and we will not delete them on compose
			result = mConnector.compose(pBucket, pTargetKey, toComponentNames(temporary), meta, false);
			/*
			 * Collect the objects to delete: the original parts plus the temporary objects
			 * not already among them, in order.
			 */
			LinkedHashMap<String, StorageObject> all = new LinkedHashMap<String, StorageObject>(temporary.length + parts.length);
			// Deletion happens only after the final compose succeeded. Keying by name means a part
			// passed through as its own intermediate is deleted once.
			for (StorageObject so: parts) {
				all.put(so.getKey(), so);
			}
			for (StorageObject so: temporary) {
				if (all.get(so.getKey())==null) {
					all.put(so.getKey(), so);
				}
			}
			if (sLog.isWarnEnabled()) {
				sLog.warn("Deleting parts...");
			}
			deleteAll(all.values().toArray(new StorageObject[all.size()]));
		} else {
			result = mConnector.compose(pBucket, pTargetKey, toComponentNames(parts), meta, true);
		}
		// The partial object is deleted last, so it is still there if any earlier step fails.
		mConnector.deleteObject(pBucket, pPartialKey, false);
		if (sLog.isWarnEnabled()) {
			sLog.warn("Composed finished with result [" + result + "]");
		}
		return result;
	}
}
