/*
 * Copies another query execution's URI, match, selection and arguments, with a new projection and
 * null last.
 */
package com.zenmebex.android.data;

public class UnionQueryExecution extends QueryExecution {

	public UnionQueryExecution(QueryExecution queryExecution, String[] projection) {
		super(queryExecution.getUri(), queryExecution.getUriMatch(), projection, queryExecution.getSelection(), queryExecution.getSelectionArgs(), null);
	}
}
