/*
 * Prepares an upload to Google Storage: finds at most one partial file for the target, decides
 * whether it can be resumed for this transfer section, and clears out parts or partials that will
 * not be used. listAllPartial supplies the candidate partial to selectPartial, which lists its
 * parts, builds a GsUploadTransfer from them and then deletes the existing parts that transfer did
 * not keep. When nothing is resumed, createUploadTransfer starts either a multipart upload through
 * the helper or a plain partial file described only by paths. All storage calls go through a
 * lazily created GsMultiparts built from the session alone, or directly through the session.
 */
package solrafen.clouds.google.gs.job;

import solrafen.clouds.google.gs.GsMultiparts;
import solrafen.clouds.google.gs.GsSession;
import solrafen.clouds.google.gs.model.GsPartialFile;
import solrafen.clouds.google.gs.model.GsTransferPart;
import solrafen.clouds.google.gs.model.GsUploadTransfer;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.UploadStarter;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.GSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//-----------------------------------------------------------------------------
/**
 * Prepares an upload to Google Storage, by identifying an eventual partial,
 * and the parts which were already uploaded.
 *
 */
public class GsUploadStarter extends UploadStarter

{
	// -------------------------------------------------------------------------

	private static final Logger sLog = LoggerFactory.getLogger(GsUploadStarter.class);

	// -------------------------------------------------------------------------

	private GsMultiparts mMultiparts;

	// -------------------------------------------------------------------------

	public GsUploadStarter(GsSession pConnector,
			String pTransferId, URI pPath, long pFinalSize,
			int pChunkSize, long pPartSize,
			boolean pMultipart, boolean pAllowResume,
			boolean pEnableStartchecks, boolean pDeleteBeforeUpload,
			Map<String,Object> pMetaData, StatTimes pStamps, Object pAcl,
			TransferSection pSection)
	{
		// All settings are handed to the base class; this class keeps no copies and reads them
		// back through the inherited getters.
		super(pConnector, pTransferId, pPath, pFinalSize,
				pChunkSize, pPartSize,
				pMultipart, pAllowResume,
				pEnableStartchecks, pDeleteBeforeUpload,
				pMetaData, pStamps, pAcl,
				pSection);

	}

	// -------------------------------------------------------------------------

	@Override
	protected GsSession getConnector()
	{
		return (GsSession)super.getConnector();
	}

	// -------------------------------------------------------------------------

	GsMultiparts getMultiparts()
	{
		if (mMultiparts == null)
		{
			// Built without an executor, unlike the finisher's helper.
			mMultiparts = new GsMultiparts(getConnector());
		}
		return mMultiparts;
	}

	// -------------------------------------------------------------------------

	protected boolean directoryExists(URI pPath) throws IOException,
	ServiceException
	{
		return getMultiparts().directoryExists(pPath);
	}

	// -------------------------------------------------------------------------

	protected void deleteFile(URI pPath) throws IOException, ServiceException
	{
		getMultiparts().deleteFile(pPath);
	}

	// -------------------------------------------------------------------------

	@Override
	protected GsPartialFile[] listAllPartial(URI pFilter) throws IOException,
	ServiceException
	{
		// The helper returns one partial or null; the single result is wrapped in an array to fit
		// the base contract, and null stays null, which selectPartial handles the same way as an
		// empty array.
		GsPartialFile result = getMultiparts().getPartialFile(pFilter, getFinalSize(), getPartSize());
		return result == null ? null : new GsPartialFile[] {result};
	}

	// -------------------------------------------------------------------------

	/**
	 * Deletes the existing parts which are not selected (within the
	 * transfer section, if any).
	 *
	 * @param pPartial The selected partial
	 * @param pExisting Parts which exist currently on cloud
	 * @param pSelected Parts which are to be included in the upload
	 * @throws IOException
	 * @throws ServiceException
	 */
	void deleteUnselectedParts(GsPartialFile pPartial, GsTransferPart[] pExisting, GsTransferPart[] pSelected)
			throws IOException, ServiceException
			{
		// With no listing of existing parts there is nothing to compare against, so nothing is
		// deleted.
		if (pExisting == null)
		{
			return;
		}

		if (sLog.isDebugEnabled())
		{
			sLog.debug(new StringBuilder().append("Deleting unselected parts. Selected [").append(pSelected.length)
					.append("] / existing [").append(pExisting.length).append("] parts for ")
					.append("section [").append(getTransferSection()).append("]").toString());
		}

		GSObject upload = pPartial.getStorageObject();
		// Membership is decided by the equals and hashCode of the part objects.
		HashSet<GsTransferPart> hash = new HashSet<GsTransferPart>();
		hash.addAll(Arrays.asList(pSelected));
		for (GsTransferPart p : pExisting)
		{
			// A part is removed only when it was not kept and it belongs to this transfer; with a
			// section set, parts outside that section are left for the transfers of their own
			// sections.
			if (!hash.contains(p) &&
					(getTransferSection() == null || p.inSection(getTransferSection())))
			{
				// The last argument is the delete-parts flag that deletePartial forwards; here it
				// is false because a single part is being removed.
				getConnector().deleteObject(upload.getBucketName(), p.getPartName(), false);
			}
		}
			}

	// -------------------------------------------------------------------------

	/**
	 * Deletes the partial file
	 *
	 * @param pPartial Partial to delete
	 * @param pDeleteParts True if parts should also be deleted, False keeps them
	 * @throws IOException
	 * @throws ServiceException
	 */
	void deletePartial(GsPartialFile pPartial, boolean pDeleteParts) throws IOException, ServiceException
	{
		GSObject upload = pPartial.getStorageObject();
		// Deletes the partial object by its own key; pDeleteParts decides whether its parts go
		// with it.
		getConnector().deleteObject(upload.getBucketName(), upload.getKey(), pDeleteParts);
	}

	// -------------------------------------------------------------------------

	@Override
	protected GsUploadTransfer selectPartial(PartialFile[] pPartials)
			throws IOException, ServiceException
			{
		// A null result means there is nothing to resume.
		if (pPartials == null || pPartials.length == 0)
		{
			if (sLog.isDebugEnabled())
			{
				sLog.debug("No partial to select");
			}
			return null;
		}
		// Several partials for one target are treated as an error rather than picking one.
		if (pPartials.length > 1)
		{
			throw new IllegalArgumentException("Only one partial file is possible, not " +
					"[" + pPartials.length + "]");
		}

		GsPartialFile partial = (GsPartialFile)pPartials[0];

		if (sLog.isDebugEnabled())
		{
			sLog.debug("Selected partial [" + partial + "]");
		}

		// A partial that belongs to another section is not resumed; only the first section deletes
		// it, together with its parts, because for the first section a mismatch means a new
		// transfer.
		if (getTransferSection() != null &&
				!sectionMatches(partial))
		{
			// Partial of wrong section
			if (getTransferSection().isFirst())
			{
				// Here: first section... not matching means: new transfer,
				//   so delete the unused partial, including parts
				deletePartial(partial, true);
			}
			// In a later section a mismatched partial is left alone and nothing is resumed.
			return null;
		}

		GsTransferPart[] parts = getMultiparts().listParts(partial);

		if (sLog.isDebugEnabled())
		{
			int len = parts == null
					? 0
							: parts.length;
					sLog.debug("select-partial retrieved [" + len + "] parts");
		}

		// A later section that may resume but finds the partial without parts yet returns null and
		// deletes nothing, waiting for the earlier parts to appear.
		if (getTransferSection() != null &&
				!getTransferSection().isFirst() &&
				isAllowResume() &&
				(parts == null || parts.length == 0))
		{
			if (sLog.isDebugEnabled())
			{
				sLog.debug("Partial found but no part found, still waiting (section [" +
						getTransferSection() + "]).");
			}
			return null;
		}

		// Existing parts are handed over only when resume is allowed, and truncation is requested
		// only when there is no section. For example, with resume off, no section and three
		// existing parts, the transfer starts with no parts and all three are deleted below.
		GsUploadTransfer result = new GsUploadTransfer(partial,
				getMetaData(), getTimeStamps(), getTransferSection(),
				(isAllowResume() ? parts : null),
				getTransferSection() == null);

		if (isAllowResume() && sLog.isDebugEnabled())
		{
			sLog.debug("Resume at [" + result.getLowestContiguousByte()
					+ "] with [" + result.getPartCount() + "] parts.");
		}

		// Runs after the transfer is built so that the comparison uses the parts the transfer
		// actually kept, not the raw listing.
		deleteUnselectedParts(partial, parts, result.getParts());

		return result;
			}

	// -------------------------------------------------------------------------

	protected void abortTransfer(UploadTransfer pTransfer)
			throws IOException, ServiceException
	{
		// Aborting removes the partial object and its parts.
		deletePartial(((GsUploadTransfer)pTransfer).getPartialFile(), true);
	}

	// -------------------------------------------------------------------------

	@Override
	protected GsUploadTransfer createUploadTransfer(URI pPath,
			Map<String,Object> pMetadata, Object pAcl, TransferSection pSection)
					throws IOException, ServiceException
					{
		// A multipart upload is started through the helper with the target, metadata, sizes,
		// transfer id and section; otherwise a partial file is only described by paths built from
		// the session's partial extension and segments directory, with no storage object attached.
		GsPartialFile partial = isMultipart()
				? getMultiparts().startMultipartUpload(pPath, null,
						pMetadata,
						getFinalSize(), getPartSize(),
						getTransferId(), getTransferSection())
						: GsPartialFile.createPartialFile(pPath,
								getConnector().getPartialExt(),
								getConnector().getSegmentsDirectory(),
								getFinalSize(), getPartSize(), getTransferId());
		// The four-argument constructor gives the new transfer no parts and no truncation.
		return new GsUploadTransfer(partial, pMetadata, getTimeStamps(), getTransferSection());
					}

	// -------------------------------------------------------------------------

	@Override
	public GsUploadTransfer getResult()
	{
		return (GsUploadTransfer)super.getResult();
	}

    // -------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
