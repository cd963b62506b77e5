/*
 * Opens a store page named by a sublink string resource. MarketUtils decides which store applies:
 * Amazon, a custom market, or Google Play when neither is reported. Each branch gives
 * MarketUtils.openUri an app URI and a web URI to open.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1603767990_21ae343579 
{
	public void runIntent(Context context)
	{
	    String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1603767990_21ae343579_sublink);
	    
	    if (MarketUtils.isAmazonMarket())
	    {
	        String amazonId = MarketUtils.getAmazonId(sublink);
	        // Without an Amazon id a toast is shown and no link is opened.
	        if (amazonId.length() > 0)
	        {
	            String androidAppURI = "amzn://apps/" + amazonId;
	            String webURI = "http://www.amazon.com/gp/mas/dl/" + amazonId;
	            MarketUtils.openUri(context, androidAppURI, webURI);
	        } else
	            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	        return;
	    }
	    
	    if (MarketUtils.isCustomMarket())
	    {
	        String uri = MarketUtils.getCustomMarketUri(context, sublink);
	        // A null or empty custom URI makes the method return quietly.
	        if ((uri != null) && (!uri.equals("")))
	        {
                MarketUtils.openUri(context, uri, uri);
	        }
	        
	        return;
	    }
	    
        String androidAppURI = "market://" + sublink;
	    String webURI = "http://play.google.com/store/";
	    if ((sublink.startsWith("details?")) || (sublink.startsWith("developer?")))
	        webURI = "http://play.google.com/store/apps/";
	    else if (sublink.startsWith("dev?"))
	        webURI = "https://play.google.com/store/apps/";

	    webURI += sublink;
	    
	    MarketUtils.openUri(context, androidAppURI, webURI);        
	}
}
