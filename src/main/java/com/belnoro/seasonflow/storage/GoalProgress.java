package com.belnoro.seasonflow.storage;

/** Progress row for a single goal. */
public record GoalProgress(long currentAmount, boolean completed, long completedEpoch) {}
