/*
 * Immutable challenge record built through its nested Builder: setters collect values, and build()
 * passes them, together with the id from BuilderBase, to the private constructor. The object holds
 * its related articles and its steps as lists of other model types.
 */
package pl.velvilin.hellozdrowie.model;

import java.util.List;

public class Challenge {
    public final int id;
    public final String title;
    public final String slug;
    public final String lead;
    public final String description;
    public final String photo;
    public final int difficulty;
    /**
     * A plain count set through the builder; nothing here ties it to the size of challengeSteps.
     */
    public final int steps;
    public final String duration;
    public final String url;
    public final long publicate_at;
    public final long updated_at;
    /**
     * Both lists are stored as the references handed to the builder, with no copy made here, so
     * later changes by the caller stay visible.
     */
    public final List<RelatedArticle> related;
    public final List<ChallengeStep> challengeSteps;

    /**
     * Private, so the Builder is the only way to create a Challenge; the argument order must match
     * the call in build().
     */
    private Challenge(int id, String title, String slug, String lead, String description, String photo, int difficulty,
            int steps, String duration, String url, long publicate_at, long updated_at, List<RelatedArticle> related,
            List<ChallengeStep> challengeSteps) {
        super();
        this.id = id;
        this.title = title;
        this.slug = slug;
        this.lead = lead;
        this.description = description;
        this.photo = photo;
        this.difficulty = difficulty;
        this.steps = steps;
        this.duration = duration;
        this.url = url;
        this.publicate_at = publicate_at;
        this.updated_at = updated_at;
        this.related = related;
        this.challengeSteps = challengeSteps;
    }
    
    @Override
    public String toString() {
        // Example: id 12 and slug "walk" give "Challenge: id: 12, slug walk".
        return String.format("Challenge: id: %d, slug %s", id, slug);
    }

    /**
     * Any setter not called leaves its field at the Java default (0, 0L or null), which build()
     * passes through unchanged; no field is checked.
     */
    public static class Builder extends BuilderBase<Challenge>{
        
        private String title;
        private String slug;
        private String lead;
        private String description;
        private String photo;
        private int difficulty;
        private int steps;
        private String duration;
        private String url;
        private long publicate_at;
        private long updated_at;
        private List<RelatedArticle> related;
        private List<ChallengeStep> challengeSteps;
        
        @Override
        public Challenge build() {
            // The id comes from BuilderBase.id(); because that method returns
            // BuilderBase<Challenge>, a chain must call title(), slug() and the other setters
            // before id(), then build().
            return new Challenge(id, title, slug, lead, description, photo, difficulty, steps, duration, url, publicate_at, updated_at, related, challengeSteps);
        }
        
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        
        public Builder slug(String slug) {
            this.slug = slug;
            return this;
        }
        
        public Builder lead(String lead) {
            this.lead = lead;
            return this;
        }
        
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder photo(String photo) {
            this.photo = photo;
            return this;
        }

        public Builder difficulty(int difficulty) {
            this.difficulty = difficulty;
            return this;
        }
        
        public Builder steps(int steps) {
            this.steps = steps;
            return this;
        }
        
        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }
        
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder publicate_at(long publicate_at) {
            this.publicate_at = publicate_at;
            return this;
        }

        public Builder updated_at(long updated_at) {
            this.updated_at = updated_at;
            return this;
        }
        
        public Builder related(List<RelatedArticle> related) {
            this.related = related;
            return this;
        }
        
        public Builder challengeSteps(List<ChallengeStep> challengeSteps) {
            this.challengeSteps = challengeSteps;
            return this;
        }
        
    }

}
