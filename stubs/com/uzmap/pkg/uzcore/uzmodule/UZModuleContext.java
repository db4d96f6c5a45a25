package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's page call, which no registry serves: the opt calls read the call's
 * JSON parameters, and success hands each answer to whoever made the call.
 */
public class UZModuleContext {
	private final JSONObject params;
	private final BiConsumer<JSONObject, Boolean> answers;

	public UZModuleContext(JSONObject params, BiConsumer<JSONObject, Boolean> answers) {
		this.params = params;
		this.answers = answers;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public long optLong(String name) {
		return params.optLong(name);
	}

	public JSONArray optJSONArray(String name) {
		return params.optJSONArray(name);
	}

	public void success(JSONObject ret, boolean delete) {
		answers.accept(ret, delete);
	}
}
