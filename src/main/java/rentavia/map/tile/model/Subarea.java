/*
 * Holds one subarea's sync progress: its ID, sequence, extracted size and two timestamps. Equality
 * and hashing use only ID, sequence and extracted size, so timestamps never affect set or map
 * lookups.
 */
package rentavia.map.tile.model;

import java.util.Objects;

public class Subarea {
    private String subareaId;
    private Long seq;
    private Long timeStamp;
    private Long extractedSize;
    private Long completedTimeStamp;

    public Subarea(String subareaId, Long seqMax, Long initialExtractSize) {
        this.subareaId = subareaId;
        this.seq = seqMax;
        // A null initial size becomes 0, while a null seqMax is kept as null.
        this.extractedSize = initialExtractSize != null ? initialExtractSize : 0;
    }

    public Subarea(String subareaId, Long seqMax, Long extractSize, Long timeStamp) {
        this(subareaId, seqMax, extractSize);
        this.setTimeStamp(timeStamp);
    }

    public String getSubareaId() {
        return subareaId;
    }

    public void setSubareaId(String subareaId) {
        this.subareaId = subareaId;
    }

    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }

    public Long getExtractedSize() {
        return extractedSize;
    }

    public void setExtractedSize(Long extractedSize) {
        this.extractedSize = extractedSize;
    }

    public Long getCompletedTimeStamp() {
        return completedTimeStamp;
    }

    public void setCompletedTimeStamp(Long completedTimeStamp) {
        this.completedTimeStamp = completedTimeStamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Subarea)) return false;
        Subarea subarea = (Subarea) o;
        // True only when all three fields match; for example, two subareas a1 with seq 5 and size
        // 10 are equal even if their timestamps differ.
        return !Objects.equals(subareaId, subarea.subareaId) || !Objects.equals(seq, subarea.seq) || !Objects.equals(extractedSize, subarea.extractedSize) ? false : true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, keeping the two consistent.
        return Objects.hash(subareaId, seq, extractedSize);
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
