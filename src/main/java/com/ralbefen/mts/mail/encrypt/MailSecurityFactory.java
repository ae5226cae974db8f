/*
 * Builds a new MailSecurity on each call from the class named by security.class, then hands it all
 * security properties.
 */
package com.ralbefen.mts.mail.encrypt;

import com.ralbefen.common.security.MailSecurity;
import com.ralbefen.common.security.SecurityConfig;

public class MailSecurityFactory {

	public static MailSecurity getInstance() throws Exception {
		
		String className = SecurityConfig.getProperty("security.class", ""); // default는 빈 문자열.
		// The class needs a public no-argument constructor; a load failure reaches the caller.
		MailSecurity security = (MailSecurity)Class.forName(className).newInstance();
		security.setAdditionalConfig(SecurityConfig.getProperties());
		
		return security;
	}
}
