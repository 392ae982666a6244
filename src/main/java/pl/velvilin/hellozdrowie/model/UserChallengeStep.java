/*
 * Immutable record tied to a step by stepId, holding timestamps, two flags, a status code and a
 * from/to time range. Its nested Builder collects these values, and build() adds the id from
 * BuilderBase and calls the private constructor.
 */
package pl.velvilin.hellozdrowie.model;

public class UserChallengeStep {

    public final int id;
    /**
     * Refers to a step by number only; no ChallengeStep object is kept.
     */
    public final int stepId;
    public final long createdAt;
    public final long updatedAt;
    /**
     * The two flags are set separately; the builder does not relate them to each other or to
     * stepStatus.
     */
    public final boolean confirmed;
    public final boolean userFailed;
    public final int stepStatus;
    /**
     * fromTime and toTime are stored as passed; nothing here checks that fromTime comes before
     * toTime.
     */
    public final long fromTime;
    public final long toTime;
    /**
     * Declared long, unlike the int position of ChallengeStep.
     */
    public final long position;

    private UserChallengeStep(int id, int stepId, long createdAt, long updatedAt, boolean confirmed,
            boolean userFailed, int stepStatus, long fromTime, long toTime, long position) {
        super();
        this.id = id;
        this.stepId = stepId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.confirmed = confirmed;
        this.userFailed = userFailed;
        this.stepStatus = stepStatus;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.position = position;
    }

    public static class Builder extends BuilderBase<UserChallengeStep> {

        private int stepId;
        private long createdAt;
        private long updatedAt;
        private boolean confirmed;
        private boolean userFailed;
        private int stepStatus;
        private long fromTime;
        private long toTime;
        private long position;

        @Override
        public UserChallengeStep build() {
            // Argument order must match the private constructor; confirmed and userFailed default
            // to false when their setters are not called.
            return new UserChallengeStep(id, stepId, createdAt, updatedAt, confirmed, userFailed, stepStatus, fromTime,
                    toTime, position);
        }

        public Builder stepId(int stepId) {
            this.stepId = stepId;
            return this;
        }

        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder confirmed(boolean confirmed) {
            this.confirmed = confirmed;
            return this;
        }

        public Builder userFailed(boolean userFailed) {
            this.userFailed = userFailed;
            return this;
        }

        public Builder stepStatus(int stepStatus) {
            this.stepStatus = stepStatus;
            return this;
        }

        public Builder fromTime(long fromTime) {
            this.fromTime = fromTime;
            return this;
        }

        public Builder toTime(long toTime) {
            this.toTime = toTime;
            return this;
        }

        public Builder position(long position) {
            this.position = position;
            return this;
        }

    }

}
