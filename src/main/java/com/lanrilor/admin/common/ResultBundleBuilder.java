/*
 * Builds Bundle replies that carry a numeric ReturnCode, a Reason that is empty on success, and a
 * result payload.
 */
package com.lanrilor.admin.common;

import android.os.Bundle;

public class ResultBundleBuilder {
	/**
	 * Reason is cleared whenever returnCode is 0, so a reason passed with success is dropped. The
	 * array is stored even on failure and may be null.
	 */
	public Bundle buildArrayResult(int returnCode, String[] resultStringArray, String reason) {
		Bundle result = new Bundle();
		result.putInt("ReturnCode", returnCode);
		if (returnCode == 0) {
			result.putString("Reason", "");
		} else {
			result.putString("Reason", reason);
		}

		result.putStringArray("Result_String_Array", resultStringArray);
		return result;
	}


	
	public Bundle buildBooleanResult(boolean worked, final String message)
	{
		Bundle result = new Bundle();
		// Success maps to code 0 and failure to 1, matching the zero-means-success rule of
		// buildArrayResult.
		result.putInt("ReturnCode", worked ? 0 : 1);
		
		if (worked)
		{
			result.putString("Reason", "");
		}
		else
		{
			result.putString("Reason", message);
		}
		
		result.putBoolean("Result", worked);
		return result;
	}

}
