/*
 * Tracks shipments through an HTML form. track upper-cases the number and starts an async task,
 * and performRequest POSTs the form fields. getVelocityContext parses the result table rows into
 * operations, takes the status from the first operation and tries to read an arrival branch from
 * row 1. Any failure during parsing is rethrown as a TrackingException that carries the tracking
 * number.
 */
package com.jalrivia.android.parceltracker.company;

import com.jalrivia.android.packagetracker.R;
import com.jalrivia.android.parceltracker.AbstractShippingCompany;
import com.jalrivia.android.parceltracker.ProgressDisplay;
import com.jalrivia.android.parceltracker.ShipmentOperation;
import com.jalrivia.android.parceltracker.ShippingCompany;
import com.jalrivia.android.parceltracker.TrackingAsyncTask;
import com.jalrivia.android.parceltracker.TrackingException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.apache.velocity.VelocityContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PTS extends AbstractShippingCompany {

	@Override
	public HttpResponse track(String trackingNumber, String captcha, HttpClient httpClient,
			HttpContext httpContext, ProgressDisplay progressDisplay) throws TrackingException {
		PTSAsyncTask asyncTask = new PTSAsyncTask(this, trackingNumber.toUpperCase(Locale.ENGLISH), httpClient, httpContext, progressDisplay);
		asyncTask.execute();
		return null;
	}

	public PTS() {
		// Six letters then eleven digits, such as ABCDEF12345678901.
		this.tnPattern = "[a-zA-Z]{6}\\d{11}";
		this.cssFileName = "pts.css";
		this.id = 100;
		this.companyNameResourceId = R.string.pts;
		this.companyLogoResourceId = R.drawable.pts;
		this.helpTextResourceId = R.string.kargo_numbarasi_formati_pts;
	}

	class PTSAsyncTask extends TrackingAsyncTask {

		/**
		 * The client and context are stored here because the super constructor used above takes
		 * neither; performRequest executes with these fields.
		 */
		private HttpClient httpClient;
		private final HttpContext httpContext;

		PTSAsyncTask(ShippingCompany shippingCompany, String trackingNumber, HttpClient httpClient,
				HttpContext httpContext, ProgressDisplay progressDisplay) {
			super(shippingCompany, trackingNumber, progressDisplay);
			this.httpClient = httpClient;
			this.httpContext = httpContext;
		}

		@Override
		protected VelocityContext getVelocityContext(String responseFromServer) throws Exception {
			try {
                VelocityContext velocityContext = super.getVelocityContext(responseFromServer);

                Document document = Jsoup.parse(responseFromServer);
                Elements operationRows = document.select("table[width=500] tbody tr");
                // Fills the operations key that the next lines read back.
                addToVelocityContext(operationRows, -4, 0, 1, 2, 3, -1, -1);

                // With an empty list, get(0) throws IndexOutOfBoundsException, and the outer catch
                // turns it into a TrackingException.
                List<ShipmentOperation> shipmentOperationList = (List<ShipmentOperation>) velocityContext.get("operations");
                this.setStatus(shipmentOperationList.get(0).getOperation());
                if (shipmentOperationList.size() == 0) {
                    throw new TrackingException("Can not track" + trackingNumber);
                }

                try {
                    // find branch infomration, not crucial
                    Element branchRow = operationRows.get(1); // first branch or operation this might not be the branch information
                    // The whole trimmed text of row 1 becomes the arrival branch. If that row is
                    // missing, the error is ignored and no branch is set.
                    String branch = branchRow.text();
                    setArrivalBranch(branch.trim());
                } catch (Exception e) {
                    // do nothing
                }
                return velocityContext;
            } catch (Exception e) {
			    // Wraps every failure, including a TrackingException thrown above, so callers see
			    // one exception type with the tracking number in its message.
			    throw new TrackingException("Can not track:" + this.trackingNumber, e);
            }
		}

		@Override
		protected HttpResponse performRequest() throws URISyntaxException, IOException {
			HttpPost request = new HttpPost();
			setContentTypeFormURLEncoded(request);
			setURL(request, "http://www.pts.net/ptstrack.php");
			// Sends the number as txtFastTrack, plus fixed btnTrack.x and btnTrack.y values, as an
			// image submit button would.
			setFormFields(request, "txtFastTrack", this.trackingNumber, "btnTrack.x", "16", "btnTrack.y",
					"5");
			return httpClient.execute(request, this.httpContext);
		}
	}
}
