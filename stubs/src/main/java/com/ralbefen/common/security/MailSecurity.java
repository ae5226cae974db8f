// Stand-in for the maker's com.ralbefen.common.security.MailSecurity (interface of secure-mail encoders named by security.class), written from its callers.
package com.ralbefen.common.security;

import java.util.Properties;

public interface MailSecurity {

	void setAdditionalConfig(Properties config);

	/** Returns the protected document for the HTML, opened with the password. */
	String encode(String html, String password) throws Exception;

	/** As encode(html, password), with the files at the given paths attached. */
	String encode(String html, String password, String[] attachPaths) throws Exception;
}
