package solrafen.frameworks.httpclient.entity;

import java.util.Locale;

import org.jets3t.service.utils.Mimetypes;

/** Content types by file extension, from the mime.types table that jets3t ships. */
public class MimeTypes {

    private static final MimeTypes sInstance = new MimeTypes();

    public static MimeTypes getInstance() {
        return sInstance;
    }

    /** The content type for the name's extension, in any case; application/octet-stream when unknown. */
    public String getMimetype(String pFileName) {
        return Mimetypes.getInstance().getMimetype(pFileName.toLowerCase(Locale.ROOT));
    }
}
