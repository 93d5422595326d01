/*
 * Mutable per-GIS tile metadata: a sequence range, five counters that start at 1, and a timestamp.
 * The subarea sync report reads only seqMax, using 0 when a GIS has no entry.
 */
package rentavia.map.tile.model;

public class TileInformation {
	/**
	 * Both sequence bounds stay 0 until a setter runs, so a fresh instance reports the range 0..0.
	 */
	private long seqMin = 0L;
	private long seqMax = 0L;
	private long mdv = 1L;
	private long tdv = 1L;
	private long codv = 1L;
	private long sdv = 1L;
	private long aidv = 1L;
	/**
	 * Captured once when the object is built, not when other fields change, so callers must call
	 * setTimestamp to refresh it.
	 */
	private long timestamp = System.currentTimeMillis();

	public long getSeqMin() {
		return this.seqMin;
	}

	public void setSeqMin(long seqMin) {
		this.seqMin = seqMin;
	}

	public long getSeqMax() {
		return this.seqMax;
	}

	public void setSeqMax(long seqMax) {
		this.seqMax = seqMax;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getMdv() {
		return this.mdv;
	}

	public void setMdv(long mdv) {
		this.mdv = mdv;
	}

	public long getTdv() {
		return this.tdv;
	}

	public void setTdv(long tdv) {
		this.tdv = tdv;
	}

	public long getCodv() {
		return this.codv;
	}

	public void setCodv(long codv) {
		this.codv = codv;
	}

	public long getSdv() {
		return this.sdv;
	}

	public void setSdv(long sdv) {
		this.sdv = sdv;
	}

	public long getAidv() {
		return this.aidv;
	}

	public void setAidv(long aidv) {
		this.aidv = aidv;
	}
}
