/*
 * Describes a storage region by endpoint, region id and name; Helper compares two regions.
 */
package solrafen.clouds.aws.s3;

public interface StorageRegion
{
    String getEndpoint();

    String getRegion();

    String getRegionName();

    class Helper
    {
        /**
         * Same reference or both null gives true, exactly one null gives false, otherwise
         * first.equals decides.
         */
        static boolean equals(final StorageRegion first, final StorageRegion second)
        {
            if (first == second)
            {
                return true;
            }
            if (first == null || second == null)
            {
                return false;
            }
            return first.equals(second);
        }
    }
}
