package rentavia.restqueue;

/**
 * Set per channel. Fail and Suspend also force the channel's stopped flag.
 */
public enum OnFailStrategy {

    /**
     * Do not send other items in channel until connection restored
     */
    Stop,
    /**
     * Fail current item and send the following ones.
     */
    Fail,
    /**
     * Suspends the channel.
     */
    Suspend
}
