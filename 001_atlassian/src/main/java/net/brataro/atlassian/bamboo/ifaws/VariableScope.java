/*
 * Two-valued choice of where a Bamboo variable is placed, used wherever a scope must be named.
 */
package net.brataro.atlassian.bamboo.ifaws;

/**
 * Bamboo local and result variable scopes.
 */
public enum VariableScope {
	LOCAL,
	RESULT
	;
}
