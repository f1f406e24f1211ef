package solrafen.clouds.google.gs.jets3t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.jets3t.service.model.MultipleDeleteResult;

/**
 * Build MultipleDeleteResult objects.
 */
public class MultipleDeleteResultBuilder
{

    /**
     * Responses must be in the same order as the keys and at least as many. Fewer throw
     * IndexOutOfBoundsException; extras are ignored.
     */
    public MultipleDeleteResult build(String[] pKeys, List<HttpResponse> pResponses)
            throws ParseException, IOException, JsonApiDisabledException
    {
        MultipleDeleteResult result = new MultipleDeleteResult();

        List<MultipleDeleteResult.DeletedObjectResult> deletedObjectResults 
            = new ArrayList<MultipleDeleteResult.DeletedObjectResult>();
        List<MultipleDeleteResult.ErrorResult> errorResults 
            = new ArrayList<MultipleDeleteResult.ErrorResult>();

        // Check each response to see if its a successful or error response,
        // and add the success or error to the appropriate list in MultipleDeleteResult.
        for (int keyNumber = 0; keyNumber < pKeys.length; keyNumber++)
        {
            HttpResponse response = pResponses.get(keyNumber);
            String key = pKeys[keyNumber];

            if (this.isObjectDeleteErrorResponse(response))
            {
                // Add key and error code to the ErrorResults
                String message = response.getStatusLine().getReasonPhrase();
                // The error code is the reason phrase without spaces, e.g. "Not Modified" would
                // give "NotModified".
                String errorCode = message.replace(" ", "");

                // Version id is always null, since only keys are known here.
                errorResults.add(result.new ErrorResult(key, null, errorCode, message));
            }
            else
            {
                // Add key to the DeletedObjectResults
                deletedObjectResults.add(result.new DeletedObjectResult(key, null, null, null));
            }
        }
        result.setDeletedObjectResults(deletedObjectResults);
        result.setErrorResults(errorResults);

        return result;
    }

    private boolean isObjectDeleteErrorResponse(HttpResponse pResponse)
            throws ParseException, IOException, JsonApiDisabledException
    {
        // Not an error response if this is a success or expected http status code:
        int status = pResponse.getStatusLine().getStatusCode();

        // Every status below 400, including redirects, counts as deleted.
        if (status < HttpStatus.SC_BAD_REQUEST) {
            // A response code of < 400 indicates success
            return false;
        }
        
        if (status == HttpStatus.SC_NOT_FOUND)
        {
            // An already missing object counts as deleted
            return false;
        }
        
        // Only a 403 whose body reports accessNotConfigured escalates. Other 403s fall through as
        // ordinary errors. Reading the body consumes the entity.
        if (status == HttpStatus.SC_FORBIDDEN)
        {
            // Does the response body indicate accessNotConfigured (code 403)?

            String content = EntityUtils.toString(pResponse.getEntity(), "UTF-8");
            if (ACCESS_NOT_CONFIGURED_PATTERN.matcher(content).matches())
            {
                // Propagates out of build, so no partial result is returned for the batch.
                throw new JsonApiDisabledException("The cloud Storage JSON API is not enabled for your project");
            }
        }

        // Otherwise this is an error response code
        return true;
    }

    /*
     * Following pattern indicates a response body with
     * accessNotConfigured result:
     *
     * {
     *  "error": {
     *   "errors": [
     *    {
     *     "domain": "usageLimits",
     *     "reason": "accessNotConfigured",
     *     "message": "Access Not Configured",
     *     "extendedHelp": "https://console.developers.google.com"
     *    }
     *   ],
     *   "code": 403,
     *   "message": "Access Not Configured"
     *  }
     * }
     *
     * DOTALL since 403 response body has newlines in it.
     */
    final private static Pattern ACCESS_NOT_CONFIGURED_PATTERN = Pattern.compile(
            ".*\"reason\": *\"accessNotConfigured\".*",
            Pattern.DOTALL);

}
