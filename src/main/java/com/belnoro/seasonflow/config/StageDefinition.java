package com.belnoro.seasonflow.config;

/** A milestone from the season schedule: its trigger and the effects on the world. */
public record StageDefinition(
        String id,
        TriggerType triggerType,
        int dayValue,
        Long dateEpoch,
        String goalId,
        Double borderSize,
        String dimension,
        String broadcast
) {

    /**
     * DAY uses dayValue, DATE uses dateEpoch and GOAL uses goalId; the other two fields stay at
     * defaults.
     */
    public enum TriggerType {
        DAY,
        DATE,
        GOAL
    }
}
