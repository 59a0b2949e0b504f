/*
 * Adapts Retrofit's success and failure callbacks into onSuccess and onFailure, counting a body as
 * success only when it is a BaseResponse whose isSuccess is true. An unsuccessful BaseResponse
 * first goes through checkTokenError, which posts an error crouton before onFailure runs. For the
 * token error text it also posts a token message and logs out.
 */
package com.melnerio.app.api;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ApiCallback<ApiResponse> implements Callback<ApiResponse>
{
	private static final String TOKEN_ERROR = "invalid token credentials";

	@Override
	public void success(ApiResponse data, Response response)
	{
		if (data != null)
		{
			// Bodies that are not a BaseResponse cannot be checked, so they are reported as
			// failures with no data.
			if (data instanceof BaseResponse)
			{
				BaseResponse baseApiResponse = (BaseResponse) data;
				if (baseApiResponse.isSuccess())
				{
					onSuccess(data, response);
				}
				else
				{
					checkTokenError(baseApiResponse);
					onFailure(null, baseApiResponse, response);
				}
			}
			else
			{
				onFailure(null, null, response);
			}
		}
		else
		{
			// A null body passes null for all three arguments, the HTTP response included.
			onFailure(null, null, null);
		}
	}

	@Override
	public void failure(RetrofitError rError)
	{
		onFailure(rError, null, rError != null ? rError.getResponse() : null);
	}

	public abstract void onSuccess(ApiResponse data, Response response);

	public abstract void onFailure(RetrofitError rError, BaseResponse data, Response response);

	protected void showErrorCrouton(BaseResponse baseApiResponse, int errorStringId)
	{
		checkTokenError(baseApiResponse, errorStringId);
	}

	public static boolean checkTokenError(BaseResponse baseApiResponse)
	{
		return checkTokenError(baseApiResponse, R.string.api_standard_error);
	}

	/**
	 * Returns true and shows an error for a null or unsuccessful response; a successful one
	 * returns false and does nothing else. A token error therefore yields two croutons, the token
	 * message and then the error text.
	 */
	private static boolean checkTokenError(BaseResponse baseApiResponse, int errorStringId)
	{
		if (baseApiResponse == null || !baseApiResponse.isSuccess())
		{
			if (baseApiResponse != null && TOKEN_ERROR.equals(baseApiResponse.getError()))
			{
				SpaceShip.hail(new CroutonEvent("Invalid Token, please log out and back in.", CroutonHelper.STYLE_ERROR));
				API.logout();
			}

			showErrorCrouton(baseApiResponse, FitApp.getInstance().getString(errorStringId));

			return true;
		}

		return false;
	}

	/**
	 * Falls back to defaultError when the response is null or its error text is null or empty.
	 */
	protected static void showErrorCrouton(BaseResponse baseApiResponse, String defaultError)
	{
		String errorText = defaultError;

		if (baseApiResponse != null && !StringHelper.isNullOrEmpty(baseApiResponse.getError()))
		{
			errorText = baseApiResponse.getError();
		}

		SpaceShip.hail(new CroutonEvent(errorText, CroutonHelper.STYLE_ERROR, 0));
	}
}
