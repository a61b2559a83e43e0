/*
 * Five environment choices, from development to production, plus a catch-all.
 */
package pojo;

public enum Environment {
	DEVELOPMENT,
	TESTING,
	PRE_PROD,
	PROD,
	ANYOTHER;
}
