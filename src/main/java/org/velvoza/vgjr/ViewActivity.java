/*
 * Shows one session's groups and a checkout button. onCreate checks the guid and asks the server
 * for the group count. work builds a GroupListAdapter from that count, and success attaches the
 * adapter to the list. updateCheckoutButton then fetches the purchase state and wires the button.
 * A click either confirms and requests a download directly, or starts a Play Store purchase when
 * the server names an item to buy.
 */
package org.velvoza.vgjr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class ViewActivity extends BaseActivity
{
	/**
	 * Session id taken from the intent and sent with every request here.
	 */
	private String GUID;

	public final static String INTENT_DISPLAYSESSION = "org.velvoza.vgjr.DISPLAYSESSION";

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_view;
	}

	@Override
	protected void display()
	{
	}

	@Override
	protected boolean allowLogin()
	{
		return false;
	}

	@Override
	protected String getActionTitle()
	{
		try
		{
			return getResources().getString(R.string.title_header_viewsession);
		}
		catch (Exception ex)
		{
			Error(null, ex, false);
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{

			super.onCreate(savedInstanceState);

			Log("Reading intent action...");
			Intent intent = getIntent();
			String action = intent.getAction();
			if (action == null)
			{
				Connect.Error("ViewActivity intent.getAction() war null: " + intentToString(intent), null);
				return;
			}
			else if (action.equals(INTENT_DISPLAYSESSION))
			{
				Log("Displaying session...");
				GUID = intent.getExtras().getString("guid");

				// This is the same pattern as Util.IsValidGUID. Unlike UploadActivity, a bad guid
				// leaves the activity open and empty.
				if ((GUID == null ) || (!Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", GUID)))
				{
					Error("Activity called with invalid guid: " + GUID, null, false);
					return;
				}

				Log("Requesting groups from server...");
				Connect.DoRequest(new ServerRequest("MOB_GETGROUPCOUNT", GUID, null, null, null, null, false, false)
				{
					// Builds the adapter and passes it to success through response.WorkingObject,
					// so success depends on this having run for the same response.
					@Override
					public void work(ServerResponse response) throws Exception
					{
						Log("Creating Group Listadapter...");
						response.WorkingObject = new GroupListAdapter(response.Response.getInt("count"), GUID, ViewActivity.this);
						Log("Group Listadapter created.");
					}

					@Override
					public void success(ServerResponse response) throws Exception
					{
						Log("Setting Group Listadapter...");
						((ListView)findViewById(R.id.listGroups)).setAdapter((GroupListAdapter)response.WorkingObject);
						Log("Group Listadapter set.");

						// The checkout state is requested only after the groups are shown, and is
						// never requested if loading the groups fails.
						updateCheckoutButton();
					}

					@Override
					public void error(ServerResponse response) throws Exception
					{
						Log("Groups could not be retreived from server: " + response.Message);
					}
				});

			}
			else
			{
				Error("Activity called with invalid action: " + action, null, false);
			}

		}
		catch (Exception ex)
		{
			Error(null, ex, false);
		}
	}

	void updateCheckoutButton()
	{
		try
		{
			final FloatingActionButton buttonCheckout = (FloatingActionButton)findViewById(R.id.buttonCheckout);
			Log("Updating shopping cart icon, requesting purchase status from server...");

			JSONObject data = new JSONObject();
			// Sends the fixed value EUR under the key cur with the checkout request.
			data.put("cur", "EUR");
			Connect.DoRequest(new ServerRequest("MOB_GETCHECKOUT", GUID, null, data, null, null, false, false)
			{
				@Override public void success(ServerResponse response) throws Exception
				{
					Log("Purchase status successfully received, decoding...");
					final Integer creditsTotal = (Integer) response.Response.getInt("available");
					final Integer creditsNeeded = (Integer) response.Response.getInt("needed");
					final String playStoreItem = (String) response.Response.getString("playstore");
					final Integer images = (Integer) response.Response.getInt("images");

					// A non-empty playstore value means a purchase is needed, so the checkout icon
					// is shown; an empty one means the download can be made now.
					if (images > 0)
					{
						if (!playStoreItem.equals(""))
							buttonCheckout.setImageResource(R.drawable.checkout);
						else
							buttonCheckout.setImageResource(R.drawable.download);
					}

					buttonCheckout.setVisibility(images > 0 ? View.VISIBLE : View.GONE);
					// The old listener is cleared first, so when images is 0 the button keeps no
					// handler from an earlier call.
					buttonCheckout.setOnClickListener(null);

					if (images > 0)
					{
						Log("Images/Credits total/Credits needed: " + images + "/" + creditsTotal + "/" + creditsNeeded);
						buttonCheckout.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								try
								{
									// No store item means the available credits cover the
									// download; the dialog shows creditsTotal and asks for
									// confirmation before MOB_DOCHECKOUT.
									if (playStoreItem.equals(""))
									{
										Log("No credits needed to create download, proceeding...");
										AlertDialog.Builder builder = new AlertDialog.Builder(ViewActivity.this);
										builder.setMessage(String.format(getResources().getString(R.string.dialog_checkout_message), creditsTotal));
										builder.setTitle(getResources().getString(R.string.dialog_confirmation));
										builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogInterface, int i)
											{
												try
												{
													Connect.DoRequest(new ServerRequest("MOB_DOCHECKOUT", GUID, null, null, null,
														getResources().getString(R.string.msg_purchase_downloads_could_not_be_created) + " help@service.example", false, false)
													{
														@Override public void success(ServerResponse response) throws Exception
														{
															Log("Creation of download file was successfully requested.");
															// A successful request closes the screen.
															finish();
														}
														@Override public void error(ServerResponse response) throws Exception
														{
															Log("Creation of download file could not be started.");
															// Keeps ServerRequest's default error handling after
															// the log line.
															super.error(response);
														}
													});
												}
												catch (Exception ex)
												{
													Error(null, ex, false);
												}
											}
										});
										builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										AlertDialog alert = builder.create();
										alert.show();
									}
									else
									{
										// Otherwise the purchase goes through the Play Store for
										// the item the server named.
										CallPlayStorePurchase(playStoreItem);
									}
								}
								catch (Exception ex)
								{
									Error(null, ex, false);
								}
							}
						});
					}
					else
					{
						Log("No images to be checked out.");
					}
				}

				@Override public void error(ServerResponse response) throws Exception
				{
					Log("Checkout state could not be requested: " + response.Message);
					// The button stays hidden whenever the state cannot be read.
					buttonCheckout.setVisibility(View.GONE);
				}
			});

		}
		catch (Exception ex)
		{
			// Errors here are reported through Connect.Error and not the activity's Error.
			Connect.Error(null, ex);
		}
	}
}
