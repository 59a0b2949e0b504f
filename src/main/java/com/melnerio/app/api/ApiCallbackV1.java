/*
 * Variant callback adapter for BaseResponse bodies that judges success only by a null error field
 * rather than isSuccess, and hands the typed body to onFailure. It does no logout;
 * showErrorCrouton only chooses which error message to post.
 */
package com.melnerio.app.api;

import com.melnerio.app.R;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ApiCallbackV1<ApiResponse extends BaseResponse> implements Callback<ApiResponse>
{
	private static final String TOKEN_ERROR = "invalid token credentials";
	
	@Override
	public void success(ApiResponse data, Response response)
	{
		if(data != null)
		{
			// Any non-null error, even an empty string, routes to onFailure.
			if(data.getError() == null)
			{
				onSuccess(data, response);
			}
			else
			{
				onFailure(null, data, response);
			}
		}
		else
		{
			onFailure(null, null, null);
		}
	}

	@Override
	public void failure(RetrofitError rError)
	{
		onFailure(rError, null, rError != null ? rError.getResponse() : null);
	}
	
	public abstract void onSuccess(ApiResponse data, Response response);
	
	public abstract void onFailure(RetrofitError rError, ApiResponse data, Response response);
	
	/**
	 * Message priority: the invalid-token string resource, then the server's non-empty error text,
	 * then errorStringId.
	 */
	protected void showErrorCrouton(BaseResponse baseApiResponse, int errorStringId)
	{
		if(isTokenError(baseApiResponse))
		{
			SpaceShip.hail(new CroutonEvent(R.string.error_invalid_token, CroutonHelper.STYLE_ERROR, 0));
		}
		else if(baseApiResponse != null && !StringHelper.isNullOrEmpty(baseApiResponse.getError()))
		{
			SpaceShip.hail(new CroutonEvent(baseApiResponse.getError(), CroutonHelper.STYLE_ERROR, 0));
		}
		else
		{
			SpaceShip.hail(new CroutonEvent(errorStringId, CroutonHelper.STYLE_ERROR, 0));
		}
	}
	
	public static boolean isTokenError(BaseResponse baseApiResponse)
	{
		return baseApiResponse != null && TOKEN_ERROR.equals(baseApiResponse.getError());
	}
}
