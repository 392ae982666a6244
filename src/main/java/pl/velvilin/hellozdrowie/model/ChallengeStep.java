/*
 * Immutable step of a challenge, created through its nested Builder, which collects name, media
 * link, text, interval and position and adds the id from BuilderBase on build().
 */
package pl.velvilin.hellozdrowie.model;

public class ChallengeStep {

    public final int id;
    public final String name;
    public final String video;
    public final String description;
    /**
     * Stored as given; the builder applies no range or unit to it.
     */
    public final int timeInterval;
    public final int position;

    private ChallengeStep(int id, String name, String video, String description, int timeInterval, int position) {
        super();
        this.id = id;
        this.name = name;
        this.video = video;
        this.description = description;
        this.timeInterval = timeInterval;
        this.position = position;
    }

    public static class Builder extends BuilderBase<ChallengeStep> {

        private String name;
        private String video;
        private String description;
        private int timeInterval;
        private int position;

        @Override
        public ChallengeStep build() {
            // Fields whose setters are not called stay 0 or null; call the step setters before
            // id(), since id() returns the base builder type.
            return new ChallengeStep(id, name, video, description, timeInterval, position);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder video(String video) {
            this.video = video;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder timeInterval(int timeInterval) {
            this.timeInterval = timeInterval;
            return this;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

    }

}
