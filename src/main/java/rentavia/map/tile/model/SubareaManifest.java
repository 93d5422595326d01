/*
 * Holds the subareas registered on the tile map server, keyed by string, together with six version
 * numbers named mdv, tdv, codv, sdv, aidv and cdv. Both constructors start every version at 1, and
 * setVersions later copies five of them from a TileInformation. equals and hashCode compare all
 * six versions and the subarea map, so two manifests match only when every one agrees.
 */
package rentavia.map.tile.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Contains the manifest of subareas registered on tile map server.
 */
public class SubareaManifest {
    private long mdv;
    private long tdv;
    private long codv;
    private long sdv;
    private long aidv;
    private long cdv;
    private Map<String, Subarea> subareas;

    public SubareaManifest() {
        this.mdv = 1;
        this.tdv = 1;
        this.codv = 1;
        this.sdv  = 1;
        this.aidv = 1;
        this.cdv  = 1;
        this.subareas = new HashMap<String, Subarea>();
    }

    /**
     * Keeps a reference to the caller's map instead of copying it, so later changes to that map
     * show up here.
     */
    public SubareaManifest(final Map<String, Subarea> subareas) {
        this.mdv = 1;
        this.tdv = 1;
        this.codv = 1;
        this.sdv  = 1;
        this.aidv = 1;
        this.cdv  = 1;
        this.subareas = subareas;
    }

    public Map<String, Subarea> getSubareas() {
        return subareas;
    }

    public void setSubareas(final Map<String, Subarea> subareas) {
        this.subareas = subareas;
    }

    public long getMdv() { return this.mdv; }

    public void setMdv(final long mdv) { this.mdv = mdv; }

    public long getTdv() { return this.tdv; }

    public void setTdv(final long tdv) {
        this.tdv = tdv;
    }

    public long getCodv() {
        return this.codv;
    }

    public void setCodv(final long codv) {
        this.codv = codv;
    }

    public long getSdv() {
        return this.sdv;
    }

    public void setSdv(final long sdv) {
        this.sdv = sdv;
    }

    public long getAidv() {
        return this.aidv;
    }

    public void setAidv(final long aidv) {
        this.aidv = aidv;
    }

    public long getCdv() {
        return this.cdv;
    }

    public void setCdv(final long cdv) {
        this.cdv = cdv;
    }

    /**
     * Does nothing when tileInformation is null. It copies mdv, tdv, codv, sdv and aidv, while cdv
     * keeps its current value, which is 1 unless setCdv was called.
     */
    public void setVersions(final TileInformation tileInformation) {
        if (tileInformation != null) {
            this.mdv  = tileInformation.getMdv();
            this.tdv  = tileInformation.getTdv();
            this.codv = tileInformation.getCodv();
            this.sdv  = tileInformation.getSdv();
            this.aidv  = tileInformation.getAidv();
        }
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", SubareaManifest.class.getSimpleName() + "[", "]")
            .add("mdv=" + mdv)
            .add("tdv=" + tdv)
            .add("codv=" + codv)
            .add("sdv=" + sdv)
            .add("cdv=" + cdv)
            .add("aidv=" + aidv)
            .add("subareas=" + subareas)
            .toString();
    }

    /**
     * Uses instanceof, so a subclass instance can equal a SubareaManifest; the subarea maps are
     * compared with Objects.equals, which treats two null maps as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubareaManifest)) return false;
        SubareaManifest that = (SubareaManifest) o;
        return mdv == that.mdv &&
            tdv == that.tdv &&
            codv == that.codv &&
            sdv == that.sdv &&
            cdv == that.cdv &&
            aidv == that.aidv &&
            Objects.equals(subareas, that.subareas);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(mdv, tdv, codv, sdv, cdv, aidv, subareas);
    }
}
