package com.belnoro.seasonflow.storage;

/** The single persisted row describing the active season. */
public record SeasonState(
        String seasonName,
        long startEpoch,
        int durationDays,
        String currentStageId,
        boolean active
) {}
