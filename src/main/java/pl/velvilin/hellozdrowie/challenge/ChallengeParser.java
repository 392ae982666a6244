/*
 * Turns JSON text into challenge models with Jackson's streaming parser: a list of Challenge
 * objects, lists of UserChallengeStep grouped by challenge id, and a map from challenge id to
 * update time. All methods share one JsonParser and advance it token by token, so each one relies
 * on where the last one left it. Top-level methods start before the opening '{'. Array helpers
 * start on a '[' and stop on its matching ']'. Item methods start on an object's '{' and stop on
 * its matching '}'. Numeric ids and similar values arrive as JSON strings and go through
 * Integer.parseInt, and every item parser throws JsonParseException on a field it does not know.
 */
package pl.velvilin.hellozdrowie.challenge;

import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.velvilin.hellozdrowie.dao.logic.Response;
import pl.velvilin.hellozdrowie.model.Challenge;
import pl.velvilin.hellozdrowie.model.ChallengeStep;
import pl.velvilin.hellozdrowie.model.RelatedArticle;
import pl.velvilin.hellozdrowie.model.UserChallengeStep;

public class ChallengeParser {

	/**
	 * JSON key names, matched by exact, case-sensitive equals against the parser's current field
	 * name.
	 */
	public static final String _resources = "resources";
	public static final String _id = "id";
	public static final String _type_id = "type_id";
	public static final String _step_id = "step_id";
	public static final String _challengeSteps = "challengeSteps";
	public static final String _confirmed = "confirmed";
	public static final String _created_at = "created_at";
	public static final String _updated_at = "updated_at";
	public static final String _user_failed = "user_failed";
	public static final String _step_status = "step_status";
	public static final String _from_time = "from_time";
	public static final String _to_time = "to_time";
	public static final String _position = "position";

	/**
	 * Reads the whole top-level object. Only "resources" is read; every other key's value is
	 * skipped, so unknown top-level keys are tolerated. Each element of resources becomes one
	 * entry: challenge id maps to its steps, in array order. An empty resources array, or no
	 * resources key, gives an empty SparseArray. SparseArray.put replaces earlier entries, so for
	 * a duplicate id only the last object's steps survive.
	 */
	public static SparseArray<List<UserChallengeStep>> parseUserChallenges(JsonParser jp) throws IOException {
		SparseArray<List<UserChallengeStep>> result = new SparseArray<List<UserChallengeStep>>();
		if (jp.nextToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException("Opening initial '{' expected", jp.getCurrentLocation());
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			// The loop condition has already moved the parser onto a FIELD_NAME token, so
			// getCurrentName returns the key here.
			if (jp.getCurrentName().equals(_resources)) {
				if (jp.nextToken() != JsonToken.START_ARRAY) {
					throw new JsonParseException("Opening '[' expected after resources", jp.getCurrentLocation());
				}

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
						throw new JsonParseException("Opening '{' expected", jp.getCurrentLocation());
					}

					// Stays -1 when the object has no "id" key, so its steps are stored under key
					// -1.
					int id = -1;
					List<UserChallengeStep> ucsList = new ArrayList<UserChallengeStep>();
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String fieldName = jp.getCurrentName();
						if (fieldName.equals(_id)) {
							// The id is expected as a JSON string such as "12". nextTextValue
							// gives null for a non-string token, which makes parseInt throw
							// NumberFormatException.
							id = Integer.parseInt(jp.nextTextValue());

						} else if (fieldName.equals(_challengeSteps)) {
							if (jp.nextToken() != JsonToken.START_ARRAY) {
								throw new JsonParseException("Opening '[' expected", jp.getCurrentLocation());
							}

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
									throw new JsonParseException("Opening '{' expected for challenge step", jp.getCurrentLocation());
								}

								UserChallengeStep ucs = parseUserChallenge(jp);
								ucsList.add(ucs);

							}
						} else {
							// Moves onto the value of the unknown key. skipChildren then jumps to
							// the matching end token if that value is an object or array, and does
							// nothing for a scalar, so the next loop step lands on the next key.
							jp.nextToken();
							jp.skipChildren();
						}
					}
					// Done after the closing '}' so that id is final even when "id" follows
					// "challengeSteps" in the object.
					result.put(id, ucsList);
				}
			} else {
				jp.nextToken();
				jp.skipChildren();
			}
		}

		return result;
	}

	/**
	 * Expects the parser on a step's '{' and returns with it on the matching '}'. Each branch
	 * consumes exactly one value with a next*Value call, which keeps the loop aligned on field
	 * names. Integer timestamps and step_status fall back to -1 when the value is not a JSON
	 * integer. from_time, to_time and position must be numeric strings.
	 */
	public static UserChallengeStep parseUserChallenge(JsonParser jp) throws IOException {
		UserChallengeStep.Builder builder = new UserChallengeStep.Builder();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (fieldName.equals(_id)) {
				builder.id(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_step_id)) {
				builder.stepId(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_created_at)) {
				builder.createdAt(jp.nextLongValue(-1));
				continue;
			}
			if (fieldName.equals(_updated_at)) {
				builder.updatedAt(jp.nextLongValue(-1));
				continue;
			}
			if (fieldName.equals(_confirmed)) {
				builder.confirmed(jp.nextBooleanValue());
				continue;
			}
			if (fieldName.equals(_user_failed)) {
				builder.userFailed(jp.nextBooleanValue());
				continue;
			}
			if (fieldName.equals(_step_status)) {
				builder.stepStatus(jp.nextIntValue(-1));
				continue;
			}
			if (fieldName.equals(_from_time)) {
				builder.fromTime(Long.parseLong(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_to_time)) {
				builder.toTime(Long.parseLong(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_position)) {
				builder.position(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			// Unlike the outer loop in parseUserChallenges, an unknown key inside a step aborts
			// the whole parse.
			throw new JsonParseException("Unknown field found " + fieldName, jp.getCurrentLocation());
		}
		return builder.build();
	}

	public static final String _title = "title";
	public static final String _slug = "slug";
	public static final String _lead = "lead";
	public static final String _description = "description";
	public static final String _photo = "photo";
	public static final String _difficulty = "difficulty";
	public static final String _steps = "steps";
	public static final String _duration = "duration";
	public static final String _url = "url";
	public static final String _publicate_at = "publicate_at";
	public static final String _related = "related";
	
	/**
	 * Looks at the first key only. {} gives an empty list. {"resources":{...}} gives a one-element
	 * list. {"resources":[{...},{...}]} gives two elements. If the first key is anything else, the
	 * list comes back empty and the rest of the input is left unread.
	 */
	public static List<Challenge> parseChallenges(JsonParser jp) throws  IOException {
		List<Challenge> result = new ArrayList<Challenge>();
		if(jp.nextToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException("Opening initial '{' expected", jp.getCurrentLocation());
		}
		
		if(jp.nextToken() == JsonToken.END_OBJECT) {
			return result;
		} else {
			if(jp.getCurrentName().equals(_resources)) {
				JsonToken token = jp.nextToken();
				if(token == JsonToken.START_OBJECT) {
					result.add(parseChallenge(jp));
				} else if (token == JsonToken.START_ARRAY) {
					// The helper builds and returns its own list, so the empty list created above
					// is simply replaced.
					result = parseChallengesArray(jp);
				} else {
					throw new JsonParseException("Opening initial '{' or '[' expected after " + _resources, jp.getCurrentLocation());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Must be called with the parser on START_ARRAY. Each element must be an object, and it is
	 * handed to parseChallenge, which leaves the parser on that object's '}' so the next nextToken
	 * reaches the following element or ']'.
	 */
	public static List<Challenge> parseChallengesArray(JsonParser jp) throws IOException {
		List<Challenge> result = new ArrayList<Challenge>();
		
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new JsonParseException("Opening '{' expected", jp.getCurrentLocation());
			}
			result.add(parseChallenge(jp));
		}
		
		return result;
	}
	
	/**
	 * Same one-value-per-key pattern as parseUserChallenge. publicate_at and updated_at default to
	 * -1 when they are not JSON integers. For related and challengeSteps, the '[' is checked here
	 * and the helper consumes through the matching ']', so after continue the loop resumes on the
	 * next key of the challenge.
	 */
	public static Challenge parseChallenge(JsonParser jp) throws IOException {
		Challenge.Builder builder = new Challenge.Builder();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (fieldName.equals(_id)) {
				builder.id(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_title)) {
				builder.title(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_slug)) {
				builder.slug(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_lead)) {
				builder.lead(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_description)) {
				builder.description(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_photo)) {
				builder.photo(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_difficulty)) {
				builder.difficulty(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_steps)) {
				builder.steps(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if (fieldName.equals(_duration)) {
				builder.duration(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_url)) {
				builder.url(jp.nextTextValue());
				continue;
			}
			if (fieldName.equals(_publicate_at)) {
				builder.publicate_at(jp.nextLongValue(-1));
				continue;
			}
			if (fieldName.equals(_updated_at)) {
				builder.updated_at(jp.nextLongValue(-1));
				continue;
			}
			if (fieldName.equals(_related)) {
				if (jp.nextToken() != JsonToken.START_ARRAY) {
					throw new JsonParseException("Opening '[' expected after " + _related, jp.getCurrentLocation());
				}
				builder.related(parseRelated(jp));
				continue;
			}
			if (fieldName.equals(_challengeSteps)) {
				if (jp.nextToken() != JsonToken.START_ARRAY) {
					throw new JsonParseException("Opening '[' expected after " + _challengeSteps, jp.getCurrentLocation());
				}
				builder.challengeSteps(parseChallengeSteps(jp));
				continue;
			}
			throw new JsonParseException("Unknown field found " + fieldName, jp.getCurrentLocation());
		}
		return builder.build();
	}

	public static final String _name = "name";
	public static final String _video = "video";
	public static final String _time_interval = "time_interval";
	
	/**
	 * Precondition: the parser is on the '[' of "related". Returns after the matching ']', giving
	 * one RelatedArticle per object in order, or an empty list for [].
	 */
	public static List<RelatedArticle> parseRelated(JsonParser jp) throws IOException {
		List<RelatedArticle> resultList = new ArrayList<RelatedArticle>();
		
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new JsonParseException("Opening '{' for related item expected", jp.getCurrentLocation());
			}
			resultList.add(parseRelatedItem(jp));
		}
		
		return resultList;
	}
	
	/**
	 * Accepts only id, type_id, title and photo. id and type_id must be numeric strings.
	 */
	public static RelatedArticle parseRelatedItem(JsonParser jp) throws IOException {
		RelatedArticle.Builder builder = new RelatedArticle.Builder();
		
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if(fieldName.equals(_id)) {
				builder.id(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if(fieldName.equals(_type_id)) {
				builder.typeId(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if(fieldName.equals(_title)) {
				builder.title(jp.nextTextValue());
				continue;
			}
			if(fieldName.equals(_photo)) {
				builder.photo(jp.nextTextValue());
				continue;
			}
			
			throw new JsonParseException("Unknown field found " + fieldName, jp.getCurrentLocation());
		}
		
		return builder.build();
	}
	
	/**
	 * Precondition: the parser is on the '[' of "challengeSteps". Returns after the matching ']'.
	 * A non-object element throws.
	 */
	public static List<ChallengeStep> parseChallengeSteps(JsonParser jp) throws IOException {
		List<ChallengeStep> resultList = new ArrayList<ChallengeStep>();
		
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new JsonParseException("Opening '{' for challenge step item expected", jp.getCurrentLocation());
			}
			resultList.add(parseChallengeStepItem(jp));
		}
		
		return resultList;
	}
	
	/**
	 * Accepts only id, name, video, description, time_interval and position. The numeric ones
	 * arrive as strings and go through parseInt.
	 */
	public static ChallengeStep parseChallengeStepItem(JsonParser jp) throws IOException {
		ChallengeStep.Builder builder = new ChallengeStep.Builder();
		
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if(fieldName.equals(_id)) {
				builder.id(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if(fieldName.equals(_name)) {
				builder.name(jp.nextTextValue());
				continue;
			}
			if(fieldName.equals(_video)) {
				builder.video(jp.nextTextValue());
				continue;
			}
			if(fieldName.equals(_description)) {
				builder.description(jp.nextTextValue());
				continue;
			}
			if(fieldName.equals(_time_interval)) {
				builder.timeInterval(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			if(fieldName.equals(_position)) {
				builder.position(Integer.parseInt(jp.nextTextValue()));
				continue;
			}
			
			throw new JsonParseException("Unknown field found " + fieldName, jp.getCurrentLocation());
		}
		
		return builder.build();
	}
	
	/**
	 * Creates a new factory and a parser over the response's message string. The parser has not
	 * read any token yet, which is the position parseChallenges, parseUserChallenges and
	 * parseStatusChallenges expect.
	 */
	public static JsonParser getParser(Response response) throws JsonParseException, IOException {
		final String jsonStr = response.getResponseMessage();
		JsonFactory f = new JsonFactory();
		JsonParser jp = f.createParser(jsonStr);
		return jp;
	}

	/**
	 * Mirrors parseChallenges, but keeps only challenge id mapped to updated_at. A single
	 * resources object yields one entry and an array yields one per element. An empty object, or a
	 * first key other than resources, yields an empty SparseArray.
	 */
	public static SparseArray<Long> parseStatusChallenges(JsonParser jp) throws IOException {
		SparseArray<Long> result = new SparseArray<Long>();
		if(jp.nextToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException("Opening initial '{' expected", jp.getCurrentLocation());
		}
		
		if(jp.nextToken() == JsonToken.END_OBJECT) {
			return result;
		} else {
			if(jp.getCurrentName().equals(_resources)) {
				JsonToken token = jp.nextToken();
				if(token == JsonToken.START_OBJECT) {
					long statusTuple[] = parseStatusChallenge(jp);
					// The int cast loses nothing, because slot 0 was filled from Integer.parseInt.
					result.put((int)statusTuple[0], statusTuple[1]);
				} else if (token == JsonToken.START_ARRAY) {
					result = parseStatusChallengesArray(jp);
				} else {
					throw new JsonParseException("Opening initial '{' or '[' expected after " + _resources, jp.getCurrentLocation());
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns {id, updated_at} as a two-slot array. A missing key leaves its slot at 0, and a
	 * non-integer updated_at becomes -1. Example: {"id":"7","updated_at":1500} gives [7, 1500].
	 */
	private static long[] parseStatusChallenge(JsonParser jp) throws IOException {
		long result[] = new long[2];
		
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if(fieldName.equals("id")) {
				result[0] = Integer.parseInt(jp.nextTextValue());
				continue;
			}
			if(fieldName.equals("updated_at")) {
				result[1] = jp.nextLongValue(-1);
				continue;
			}
			if(fieldName.equals("publicate_at")) {
				// value is skipped
				jp.nextValue();
				continue;
			}
			throw new JsonParseException("Unknown field found " + fieldName, jp.getCurrentLocation());
		}
		
		return result;
	}
	
	/**
	 * Called with the parser on '['. Each object becomes one SparseArray entry, and a repeated id
	 * keeps the last updated_at seen.
	 */
	private static SparseArray<Long> parseStatusChallengesArray(JsonParser jp) throws IOException {
		SparseArray<Long> result = new SparseArray<Long>();
		
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			if(jp.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new JsonParseException("Opening '{' expected", jp.getCurrentLocation());
			}
			long statusTuple[] = parseStatusChallenge(jp);
			result.put((int)statusTuple[0], statusTuple[1]);
		}
		
		return result;
	}
	
}
