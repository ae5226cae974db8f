/*
 * Expands placeholders in a template string: #{key} takes a field from the TextReader and ${key}
 * takes a value from the script properties. Blank input returns a single space.
 */
package com.ralbefen.ASE.agent.util;

import com.ralbefen.ASE.pscript.ASEException;
import com.ralbefen.ASE.pscript.ScrProperties;
import com.ralbefen.common.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueMapper {

	private final Pattern pattern = Pattern.compile("[$#][{]\\w+[}]");
	private final ScrProperties context;
	private final TextReader target;
	
	public ValueMapper(ScrProperties context, TextReader target) {
		this.context = context;
		this.target = target;
	}

	public String apply(String value) throws ASEException {
		if( StringUtil.isBlank(value) ) {
			return " ";
		}
		
		Matcher matcher = pattern.matcher(value);
		
		// The matcher scans the original text, so inserted values are never expanded again.
		// String.replace swaps every copy of a placeholder at its first match, so later matches of
		// it find nothing to replace.
		while( matcher.find() ) {
			String group = matcher.group();
			
			if( group.startsWith("#") ) {
				String key = group.replace("#{", "").replace("}", "");
				value = value.replace(group, target.getString(key));
			} else {
				String key = group.replace("${", "").replace("}", "");
				value = value.replace(group, String.valueOf(context.get(key)));
			}
		}
		
		return value;
	}
	
}
