/*
 * Shows a list of purchasable game packages loaded from a web service and sells them through
 * in-app billing. onCreate sets the locale, reads the "typeBuy" extra and builds the billing
 * listeners, then calls sendHttpBuyPackage. That method downloads the JSON on a worker thread into
 * buyPackage.json and posts "buyPackage" or "KO" through myHandler to the UI thread.
 * examineJsonFileBuyPackage then filters the entries into articleBuied, attaches the adapter and
 * starts billing setup, whose inventory query fills in prices. A tap starts a purchase only after
 * the inventory has arrived; a successful purchase credits QuizItaliaUser and finishes with
 * RESULT_OK.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinix.Struct.ArticleBuy;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.utils.IabHelper;
import com.evrinix.utils.IabResult;
import com.evrinix.utils.Inventory;
import com.evrinix.utils.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnConsumeFinishedListener so the consumeAsync calls in the purchase listener report
 * back to onConsumeFinished on this activity.
 */
public class BuyInAppActivity extends Activity implements IabHelper.OnConsumeFinishedListener
{
    private ArticleBuyAdapter articleBuyAdapter;
    private ListView listViewBuy;
    IabHelper mHelper;
    private Handler myHandler;
    private ProgressDialog pd;
	String base64EncodedPublicKey ="YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Packages after filtering. The adapter, the click handler and the inventory query all index
	 * this list, so row positions match list positions.
	 */
	ArrayList<ArticleBuy> articleBuied = new ArrayList();
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = null;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
	/**
	 * Filled from the inventory query with purchases the store reports as owned; nothing in this
	 * class reads it back.
	 */
	private ArrayList<Purchase> purchased = new ArrayList<Purchase>();
	/**
	 * Set by a row tap and read by the purchase listener to decide which rewards to credit, then
	 * reset to null after a matching purchase.
	 */
	private ArticleBuy articleBuing = null;
	/**
	 * Any value containing "time" switches the package filter to time-only packages; the empty
	 * default uses the general filter.
	 */
	private String typeBuy ="";
	/**
	 * Gates purchases: it becomes true only when the inventory query succeeds, so a failed setup
	 * or query keeps every tap on the waiting toast.
	 */
	private Boolean finishedInventory = false;


	
	
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			//setLanguage
			  Configuration config = getBaseContext().getResources().getConfiguration();

			  // Maps the app's language setting to a Locale; any value not listed falls back to
			  // English.
			  switch(QuizItalia.getLanguage(getBaseContext())) {
			  case it :
				  config.locale = Locale.ITALIAN; 
				  break; 
			  case en :
				  config.locale = Locale.ENGLISH; 
				  break;
			  case fr :
				  config.locale = Locale.FRENCH; 
				  break;
			  case de :
				  config.locale = Locale.GERMANY; 
				  break;
			  case pt :
				  config.locale = new Locale("pt", "PT") ; 
				  break;
			  case es :
				  config.locale = new Locale("es", "ES") ; 
				  break;
			  case nl :
				  config.locale = new Locale("nl", "NL") ; 
				  break;
				  default: config.locale = Locale.ENGLISH; 
				  break; 
			  }
			// The configuration is pushed to resources and to the default locale before
			// setContentView, so the layout inflates with localized strings.
			if(Locale.getDefault()!= config.locale)
			{
				getResources().updateConfiguration(config, null);
				Locale.setDefault(config.locale);
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources()
	            .getDisplayMetrics());
			}
			  
			setContentView(R.layout.buy_layout);
			final Bundle extras = getIntent().getExtras();
			// With no extras, getExtras returns null and the call throws; the catch leaves typeBuy
			// as "" and the general filter applies.
			try
			{
				typeBuy =extras.getString("typeBuy");
			}
			catch(Exception e)
			{
			
			}
			mHelper = new IabHelper(this, base64EncodedPublicKey);
			 // Runs after billing setup. For each listed package the store knows, it copies the
			 // store's localized price into the package, then redraws the list and opens
			 // purchasing.
			 mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 	
			{

				@Override
				public void onQueryInventoryFinished(IabResult result,
						Inventory inventory) {
					if (result.isFailure()) 
					{
				        // handle error here
						Log.e("Lavoro","error "+result.getMessage());
				    } 
					else 
				    {
						for(ArticleBuy article : articleBuied)
						{
							// Packages unknown to the store keep their current price, and the
							// adapter writes a price only when it is non-empty.
							if(inventory.getSkuDetails(article.getCodeStore())!=null)
							{
								String price = inventory.getSkuDetails(article.getCodeStore()).getPrice();
								article.setPrice(price);
								if(inventory.hasPurchase(article.getCodeStore()))
								{
									purchased.add(inventory.getPurchase(article.getCodeStore()));
								}
							}
						}
				    	articleBuyAdapter.notifyDataSetChanged();
				    	finishedInventory = true;
				    }
					
				}		
			};
			// Handles the outcome of launchPurchaseFlow. A failure only logs, and a purchase whose
			// SKU is not the tapped package only redraws the list.
			mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
			{
			    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
			    {   
			        if (result.isFailure()) 
			        {
			            // Handle error
			        	Log.d("Lavoro","Error purchasing: " + result);
			            return;
			        }      
			        else if (articleBuing!=null && purchase.getSku().equals(articleBuing.getCodeStore())) 
			        {
			        	// Ensures consumeAsync runs once per purchase even when a package grants
			        	// both rewards. For example, lifes=5 and time=3 gives buyLifes(5) and a
			        	// consume, then buyAnswerDoubleTime(3) with no second consume.
			        	Boolean consumed=false;
				    	if(articleBuing.getLifes()>0)
				    	{
				    		QuizItaliaUser.buyLifes(articleBuing.getLifes());
				    		mHelper.consumeAsync(purchase, BuyInAppActivity.this);
				    		consumed = true;
				    	}
				    	if(articleBuing.getAnswerDoubleTime()>0)
				    	{
				    		Log.d("Lavoro","answerdoubletime buied "+articleBuing.getAnswerDoubleTime());
				    		QuizItaliaUser.buyAnswerDoubleTime(articleBuing.getAnswerDoubleTime());
							if(!consumed)
							mHelper.consumeAsync(purchase, BuyInAppActivity.this);
				    	}
				    	// The complete-app reward triggers no consume, so in that case the
				    	// purchase stays owned in the store.
				    	if(articleBuing.getAppComplete())
				    	{
				    		QuizItaliaUser.buyAppComplete();
				    	}
				    	articleBuing = null;
				    	setResult(RESULT_OK);
				    	finish();
			    	
			        }
			        articleBuyAdapter.notifyDataSetChanged();
			    }
			};
			// Created on the UI thread, so worker-thread messages sent through showMessageOnOutput
			// are handled here. The "risposta" key selects parsing or the no-connection alert.
			myHandler = new Handler() 
			{
				public void handleMessage(Message msg) 
				{
					if (msg.getData().getString("risposta").equals("buyPackage"))
					{
						examineJsonFileBuyPackage();
					}
								
					// On "KO" the progress dialog, which cannot be cancelled, is dismissed before
					// the alert so the screen is not left blocked.
					if (msg.getData().getString("risposta").equals("KO")) 
					{
						try {
							if (pd != null && pd.isShowing())
								pd.dismiss();
						} catch (Exception e) {
						}
						new AlertDialog.Builder(BuyInAppActivity.this)
								.setTitle("Warning")
								.setMessage("No Connection")
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}

				}
			};
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			listViewBuy = (ListView) findViewById(R.id.listViewBuy);
			listViewBuy.setOnItemClickListener(	new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped package is stored before the inventory check, so the purchase
					// listener later compares the returned SKU against it.
					articleBuing = articleBuied.get(position);
			        // Request code 10001 comes back through onActivityResult, which forwards it to
			        // mHelper to complete the purchase.
			        if(finishedInventory)
			        	mHelper.launchPurchaseFlow(BuyInAppActivity.this, articleBuied.get(position).getCodeStore(), 10001, mPurchaseFinishedListener, "YOUR_DEVELOPER_PAYLOAD");
			        else
			        	Toast.makeText(BuyInAppActivity.this, getString(R.string.waiting), Toast.LENGTH_SHORT).show();
				}
			});
	
			// Loading starts here; billing setup waits until the package list has been parsed.
			sendHttpBuyPackage();
    }
	

	
	/**
	 * Maps packages to their store codes in the same order; the inventory query uses it to ask
	 * only about the listed SKUs.
	 */
	protected ArrayList<String> getCodeList(ArrayList<ArticleBuy> list)
	{	
		ArrayList<String> articleCodeStore = new ArrayList<String>();
		for(ArticleBuy article : list)
		{
			articleCodeStore.add(article.getCodeStore());
		}
		return articleCodeStore;
	}
	

	 
	  @Override
	  public void onDestroy() {
	     super.onDestroy();
	     // Setting the helper to null makes a late onActivityResult return early instead of using
	     // a disposed helper.
	     if (mHelper != null) mHelper.dispose();
	     mHelper = null;
	  }

	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
	      Log.d("Lavoro", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	      // After onDestroy the helper is null, so results arriving then are dropped.
	      if (mHelper == null) 
	    	  return;
	      // Pass on the activity result to the helper for handling
	      if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
	      {
	          // not handled by the billing helper
	          super.onActivityResult(requestCode, resultCode, data);
	      }
	      else 
	      {
	          Log.d("Lavoro", "onActivityResult handled by IABUtil.");
	      }
	      
	  }
	  
	  	/**
	  	 * Shows a non-cancellable progress dialog, which is dismissed when either "buyPackage" or
	  	 * "KO" arrives. It then requests TARGET_URL + "webservice-package.php?action=get_data" on
	  	 * a new thread so the network call stays off the UI thread.
	  	 */
	  	public void sendHttpBuyPackage() 
		{	
		pd = new ProgressDialog(BuyInAppActivity.this); 
		pd.setMessage(getString(R.string.waiting));		
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();
		Thread tr = new Thread(new Runnable() 
			{
				public void run()
				{
					URI URLWebserviceBuy;
					try 
					{
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet request = new HttpGet();
						
						String URLWebservice = QuizItalia.TARGET_URL+"webservice-package.php";
						
						// Adds a '?' only when missing, so the encoded query "action=get_data" is
						// appended exactly once.
						if (!URLWebservice.endsWith("?"))
							URLWebservice += "?";
						List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();
						paramsValue.add(new BasicNameValuePair("action", "get_data"));
						
						String paramString = URLEncodedUtils.format(paramsValue, "utf-8");
						URLWebservice += paramString;
						URLWebserviceBuy = new URI(URLWebservice);
						request.setURI(URLWebserviceBuy);
						httpclient.execute(request, myResponseHandlerBuyPackage);
					} 
					catch (Exception e) 
					{
						// Any failure while building or executing the request, including URI
						// syntax and network errors, is reported as "KO".
						showMessageOnOutput("KO");
					}
				}
			});
			tr.start();
		}
		
		/**
		 * Runs on the worker thread inside execute. It copies the response body in 4 KB chunks
		 * into buyPackage.json under QuizItalia.dirLavoro, then posts the outcome; the returned
		 * string is not used by the caller.
		 */
		private final ResponseHandler<String> myResponseHandlerBuyPackage = new ResponseHandler<String>() 
		{
			public String handleResponse(HttpResponse response)throws ClientProtocolException, IOException 
			{
				String res = "";
				try 
				{
					InputStream in = response.getEntity().getContent();
					File destinationJson = new File(QuizItalia.dirLavoro, "buyPackage.json");
					FileOutputStream fos = null;
					try 
					{
						fos = new FileOutputStream(destinationJson);
					} 
					catch (FileNotFoundException e1) {}
					int n = 0;
					byte[] buffer = new byte[1024*4];
					try 
					{
						while (-1 != (n = in.read(buffer)))
						fos.write(buffer, 0, n);
						// The "buyPackage" message is posted only after the copy loop reaches end
						// of stream; a read or write error posts "KO" instead.
						res = "buyPackage";
						showMessageOnOutput(res);
					} 
					catch (IOException e) 
					{
						res = "KO";
						showMessageOnOutput(res);
					} 
					finally 
					{
						try 
						{
						fos.close();
						} 
						catch (IOException e) 
						{
						}
					}
					
					try
					{
						in.close();
					} 
					catch (IOException e) 
					{
					}
				} 
				catch (IllegalStateException e) {}
				catch (IOException e) {}
				return res;
			}
		};	
	
		/**
		 * Called on the UI thread once the download is saved. It reads the file as UTF-8 and
		 * expects an object whose "package" array holds id, lifes, answer_doubletime, complete_app
		 * and code_store. Any missing key or I/O error returns false before the adapter and
		 * billing setup are reached.
		 */
		private Boolean examineJsonFileBuyPackage() 
		{
			try 
			{
				if (pd != null && pd.isShowing())
					pd.dismiss();
			} 
			catch (Exception e) 
			{
			}
			try 
			{
				File temp = new File(QuizItalia.dirLavoro, "buyPackage.json");
				StringBuilder jsontext = new StringBuilder();
				InputStream is;
				is = new FileInputStream(temp);
				char[] buf = new char[8192];
				int len = 0;
				Reader r = new InputStreamReader(is, "UTF-8");
				while ((len = r.read(buf)) != -1)
				{
				    jsontext.append(buf, 0, len);
				}
				is.close();
				r.close();
				JSONObject articleBuyJson= new JSONObject(jsontext.toString());
				  // Clearing first keeps a repeated parse from duplicating rows.
				  articleBuied.clear();
				  JSONArray packageArray = articleBuyJson.getJSONArray("package"); 
				  for (int i = 0; i < packageArray.length(); i++) 
				  {
					  ArticleBuy articleBuy = new ArticleBuy();
					  articleBuy.setId(packageArray.getJSONObject(i).getInt("id"));
					  articleBuy.setLifes(packageArray.getJSONObject(i).getInt("lifes"));	  
					  articleBuy.setAnswerDoubleTime(packageArray.getJSONObject(i).getInt("answer_doubletime"));
					  if(packageArray.getJSONObject(i).getInt("complete_app")==1)
						  articleBuy.setAppComplete(true);
					  articleBuy.setCodeStore(packageArray.getJSONObject(i).getString("code_store"));
					  // In time mode only entries with zero lives that are not complete-app are
					  // kept. For example, lifes=0, time=10, complete_app=0 is kept, while
					  // lifes=5, time=10 is dropped.
					  if(typeBuy.contains("time"))
					  {
						  if(articleBuy.getLifes()==0&& !articleBuy.getAppComplete())
						  {
							  articleBuied.add(articleBuy);
						  }
					  }
					  else
					  {
						  // Otherwise every complete_app=0 entry is kept, and complete_app=1
						  // entries are added only when QuizItaliaUser.getStatus() is 2.
						  if(packageArray.getJSONObject(i).getInt("complete_app")==0)
						  {
							  articleBuied.add(articleBuy);
						  }
						  else if(packageArray.getJSONObject(i).getInt("complete_app")==1 && QuizItaliaUser.getStatus()==2)
						  {
							  articleBuied.add(articleBuy);
						  }
					  }
				  }
				  articleBuyAdapter= new ArticleBuyAdapter();
				  listViewBuy.setAdapter(articleBuyAdapter);
				  
				  // Billing setup starts only after the list is final, so the inventory query
				  // covers exactly the displayed SKUs. If setup fails, it only logs and
				  // finishedInventory stays false.
				  mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
					{
				        public void onIabSetupFinished(IabResult result) 
				        {
				           if (!result.isSuccess()) 
				           {
				              Log.d("Lavoro", "Problem setting up In-app Billing: " + result);
				           }  
				           
				           else
				           {
				        	   mHelper.queryInventoryAsync(true,getCodeList(articleBuied), mQueryFinishedListener);
				        	   Log.d("Lavoro", "OK setting up In-app Billing: " + result);

						   } 	
				        }
				    });
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
	    /**
	     * Picks one of four row layouts from the package contents: the buy-app text when there are
	     * neither lives nor time, time only, lives only, or both joined by a plus sign.
	     */
	    public class ArticleBuyAdapter extends BaseAdapter 
		{
	 		@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				View row = convertView;
				ViewHolder holder = null;
				// Rows are recycled. The holder stored with setTag avoids repeated findViewById
				// calls, and every branch below resets all visibilities because a reused row keeps
				// its old state.
				if (row == null) 
				{
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.row_buy, parent, false);
					holder = new ViewHolder();
					holder.textViewLifes = (TextView) row.findViewById(R.id.textViewLifes);
					holder.textViewTime = (TextView) row.findViewById(R.id.textViewTime);
					holder.textViewPrice = (TextView) row.findViewById(R.id.textViewPrice);
					holder.imageViewLifes = (ImageView) row.findViewById(R.id.imageViewLifes);
					holder.imageViewTime = (ImageView) row.findViewById(R.id.imageViewTime);
					holder.textViewPlus = (TextView) row.findViewById(R.id.textViewPlus);
					row.setTag(holder);
				} 
				else
				{
					holder = (ViewHolder) row.getTag();
				}
				if(articleBuied.get(position).getLifes()==0 && articleBuied.get(position).getAnswerDoubleTime() ==0)
				{
					holder.textViewLifes.setVisibility(View.VISIBLE);
					holder.imageViewLifes.setVisibility(View.GONE);
					holder.imageViewTime.setVisibility(View.GONE);
					holder.textViewPlus.setVisibility(View.GONE);
					holder.textViewTime.setVisibility(View.GONE);
					holder.textViewLifes.setText(getString(R.string.buy_app));
				}
				else if(articleBuied.get(position).getLifes()==0)
				{
					holder.textViewLifes.setVisibility(View.GONE);
					holder.imageViewLifes.setVisibility(View.GONE);
					holder.imageViewTime.setVisibility(View.VISIBLE);
					holder.textViewPlus.setVisibility(View.GONE);
					holder.textViewTime.setVisibility(View.VISIBLE);
					holder.textViewTime.setText(articleBuied.get(position).getAnswerDoubleTime()+"");
				}
				else if (articleBuied.get(position).getAnswerDoubleTime()==0)
				{
					holder.textViewLifes.setVisibility(View.VISIBLE);
					holder.imageViewLifes.setVisibility(View.VISIBLE);
					holder.imageViewTime.setVisibility(View.GONE);
					holder.textViewPlus.setVisibility(View.GONE);
					holder.textViewTime.setVisibility(View.GONE);
					// Left-pads the count with spaces so counts of different widths line up: 5
					// becomes "   5", 25 becomes "  25", and 150 is shown unpadded.
					if(articleBuied.get(position).getLifes()<=9)
						holder.textViewLifes.setText("   "+articleBuied.get(position).getLifes());
					else if(articleBuied.get(position).getLifes()>=100)
						holder.textViewLifes.setText(articleBuied.get(position).getLifes()+"");
					else
						holder.textViewLifes.setText("  "+articleBuied.get(position).getLifes());
				}
				else
				{
					holder.textViewLifes.setVisibility(View.VISIBLE);
					holder.imageViewLifes.setVisibility(View.VISIBLE);
					holder.imageViewTime.setVisibility(View.VISIBLE);
					holder.textViewPlus.setVisibility(View.VISIBLE);
					holder.textViewTime.setVisibility(View.VISIBLE);
					holder.textViewTime.setText(articleBuied.get(position).getAnswerDoubleTime()+"");
					// This branch is reached only with nonzero lives and nonzero time, so a
					// negative lives count leaves the text empty.
					if(articleBuied.get(position).getLifes()>0)
					{
						if(articleBuied.get(position).getLifes()<=9)
							holder.textViewLifes.setText("   "+articleBuied.get(position).getLifes());
						else if(articleBuied.get(position).getLifes()>=100)
							holder.textViewLifes.setText(articleBuied.get(position).getLifes()+"");
						else
							holder.textViewLifes.setText("  "+articleBuied.get(position).getLifes());                                           
					}
					else
						holder.textViewLifes.setText("");
				}
				// The price appears only after the inventory query has filled it in.
				if(!articleBuied.get(position).getPrice().isEmpty())
					holder.textViewPrice.setText(articleBuied.get(position).getPrice());	
				return row;
			}

			@Override
			public int getCount() {
				
				return articleBuied.size();
			}

			@Override
			public Object getItem(int position) {
				
				return articleBuied.get(position);
			}

			@Override
			public long getItemId(int position) {
				
				// Every row reports id 0; clicks are resolved by position instead.
				return (long) 0;
			}
		}
	    
		private class ViewHolder 
		{
			public TextView textViewLifes, textViewTime, textViewPrice, textViewPlus;
			public ImageView imageViewLifes, imageViewTime;
		}

		
		/**
		 * Safe to call from the worker thread. It wraps the status string under "risposta" and
		 * queues it to myHandler on the UI thread.
		 */
		private void showMessageOnOutput(String newline) 
		{
		    Message msg = myHandler.obtainMessage();
		    Bundle b = new Bundle();
		    b.putString("risposta", newline);
		    msg.setData(b);
		    myHandler.sendMessage(msg);
		}
		

		/**
		 * Only logs. Rewards are credited in the purchase listener before consumption, and the
		 * consume result is not checked.
		 */
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("Lavoro", "purchase consumed"+purchase.getOrderId());
			
		}

}
