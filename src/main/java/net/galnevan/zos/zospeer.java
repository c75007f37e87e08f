package net.galnevan.zos;

import io.utils.RollingAverageTimer;

import net.galnevan.node;

// a zos peer object.
public class zospeer implements Comparable<zospeer>
{
	public node node;
	public long freespace;
	public long totalspace;
	public String zosversion;
	public String zoscapabilities;// used to indicate zos capabilities for version compatibility
	
	/* peer rolling average timer */
	public RollingAverageTimer peerrollingaverage = new RollingAverageTimer(ZOSDefs.ZOS_REQUEST_PEER_ROLLING_AVERAGE_SAMPLES);

	zospeer() {}

	/**
	 * Ranks by whole-number percent free; for example, 30 free of 200 total is 15. Peers with
	 * zero totalspace compare equal and rank lowest.
	 */
	@Override
	public int compareTo(zospeer other)
	{
		// will compare the percentages of free space to rank
		if (this.totalspace == 0 && other.totalspace == 0)
		{
			return 0;
		}
		if (this.totalspace == 0)
		{
			return -1;
		}
		if (other.totalspace == 0)
		{
			return 1;
		}
		
		long thispercentagefree = (this.freespace * 100) / this.totalspace;
		long otherpercentagefree = (other.freespace * 100) / other.totalspace;
		
		if (thispercentagefree > otherpercentagefree)
		{
			return 1;
		}
		if (thispercentagefree == otherpercentagefree)
		{
			return 0;
		}
		
		return -1;
	}
}
