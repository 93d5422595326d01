/*
 * Server-class error with code TILE_MODIFICATION_IN_PROGRESS and a fixed message that asks the
 * caller to retry later.
 */
package rentavia.errors;

public class TileModificationInProgressException extends ServerErrorException {
    public TileModificationInProgressException() {
        super(
                WellKnownErrorCode.TILE_MODIFICATION_IN_PROGRESS,
                "Tile modification already running. Please, try again later"
        );
    }
}
