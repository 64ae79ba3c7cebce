/*
 * A TimestampView created with offset zero and no buffer.
 */
package ntfs;

public final class StandardInfo extends TimestampView
{
	protected StandardInfo()
	{
		super(0, null);
	}
}
