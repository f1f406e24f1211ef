package solrafen.transfer.proxy.session;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;

/**
 * An upload ready to run: the transfer and the local file it reads.
 */
public class ConfiguredUpload
{
    private final TrapTransfer mTransfer;
    private final File mSource;

    public ConfiguredUpload(TrapTransfer pTransfer, File pSource)
    {
        mTransfer = pTransfer;
        mSource = pSource;
    }

    public TrapTransfer getTransfer()
    {
        return mTransfer;
    }

    public File getSource()
    {
        return mSource;
    }

    /** @return null: the bytes come from a local file, which can be read again */
    public GatheringUpload getGatheringUpload()
    {
        return null;
    }
}
