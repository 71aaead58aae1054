/*
 * Evaluates JavaScript expressions on a standard javax.script engine, with an option to rewrite
 * the words and/or into && and || first. Every evalScript overload ends in the four-argument form.
 * That form resets the engine-scope bindings and checks that no bindings remain. It then rewrites
 * the script, binds each ObjectNameMapping object under its script name, and evaluates it. A
 * ScriptException is rethrown as a plain Exception that carries the script text.
 */
package com.mitaren.general;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/** 
 * Class to run JavaScript expressions like "(1+2) and(5+7)".
 * It will also transform and/or (also next to brackets) into the
 * JavaScript boolean operators && and ||.
 */
public class JavaScriptEngine {

	/** 
	 * Set to true if you wish output from evalScript methods. 
	 */
	public static boolean debug = false;
	
 	// --------------------------------------------------------------------------------
	// evaluation methods
	// --------------------------------------------------------------------------------
	/**
	 * Returns a new engine; an engine instance should not be shared between threads.
	 */
	public static ScriptEngine getNewScriptEngineInstanceForThread() {
		ScriptEngineManager factory = new ScriptEngineManager();
		// A new manager and engine are made on each call; callers evaluating many expressions can
		// pass one engine to the other overloads.
		return factory.getEngineByName("JavaScript");
	}	
	
	public static Object evalScript(String script) throws Exception {
	    return evalScript(script, getNewScriptEngineInstanceForThread()); 
	}
	
	public static Object evalScript(String script, ScriptEngine engine) throws Exception {
	    // A one-element array holding null is the marker the main overload reads as no mappings,
	    // so nothing is bound.
	    return evalScript(script,engine, new ObjectNameMapping[]{null}); 
	}
	
	public static Object evalScript(String script, ScriptEngine engine, ObjectNameMapping... mappings) 
			throws Exception {
	    return evalScript(script,true,engine,mappings); 
	}
	
	public static Object evalScript(String script, boolean doTransform, ScriptEngine engine, ObjectNameMapping... mappings) 
			throws Exception {
		try {			
			// Fresh engine-scope bindings drop variables left by earlier evaluations on a reused
			// engine; global-scope bindings are not cleared here, so any present make the check
			// below throw.
			engine.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);

			// the engine must start without any bindings
			if (engine.getBindings(ScriptContext.GLOBAL_SCOPE).keySet().size() > 0
					|| engine.getBindings(ScriptContext.ENGINE_SCOPE).keySet().size() > 0){
				throw new RuntimeException(" Error : engine should not have any bindings at this point.");
			}
		

			if (doTransform){
				// For example "(1+2) and(5+7)" becomes "(1+2) &&(5+7)" by the " and(" rule.
				script = transformToCorrectSyntax(script);
			}
			if (debug){
				System.out.println(" Eval:  " + script);
			}

			if (mappings != null ){
				// A null array or a lone null entry binds nothing.
				if (mappings.length != 1 || mappings[0] != null){
					for (ObjectNameMapping mapping : mappings) {
						engine.getBindings(ScriptContext.ENGINE_SCOPE).put(mapping.nameInScript, mapping.object);
					}
				}
			}
			return engine.eval(script);
			
		} catch (ScriptException e) {
			throw new Exception(
					"Error while evaluating script/expression : " + script, e);
		} 

	}
		

	public static String transformToCorrectSyntax(String script) {
		// Only words bounded by spaces or brackets are replaced, so names like "order" stay
		// intact; and/or at the very start or end of the script is left as it is.
		return script.replaceAll(" and ", " && ")
				.replaceAll("\\)and ", ")&& ")
				.replaceAll(" and\\(", " &&(")
				.replaceAll("\\)and\\(", ")&&(")
				.replaceAll(" or ", " || ")
				.replaceAll("\\)or ", ")|| ")
				.replaceAll(" or\\(", " ||(")
				.replaceAll("\\)or\\(", ")||(");
	}
	
	// --------------------------------------------------------------------------------
	// helper class
	// --------------------------------------------------------------------------------
	public static class ObjectNameMapping {
		/**
		 * Put into the engine scope under nameInScript, so the script reaches this object by that
		 * name.
		 */
		Object object;
		String nameInScript;
		public ObjectNameMapping(Object object, String nameInScript) {
			this.object = object;
			this.nameInScript = nameInScript;
		}
	}
}
