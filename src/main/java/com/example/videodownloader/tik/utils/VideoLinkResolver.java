/*
 * Turns a shared link into a download. fetchRedirect requests the link and, on a 301 or 302, trims
 * the Location header. It passes that URL with its last path segment to parseVideoPage.
 * parseVideoPage loads the page and first looks for an HTML video element. Failing that, it reads
 * the pin's entry from the page's embedded JSON and downloads either the 720p video or the
 * original image through VideoDownloadTask. Exceptions on the way are shown as toasts.
 */
package com.example.videodownloader.tik.utils;

import android.content.Context;
import android.widget.Toast;

import com.example.videodownloader.tik.network.ApiService;
import com.example.videodownloader.tik.network.RetrofitFactory;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoLinkResolver {

    private Context context;

    public VideoLinkResolver(Context context) {
        this.context = context;
    }

    public static String getLastPathSegment(String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    public void fetchRedirect(String url) {
        Call<ResponseBody> call = RetrofitFactory.createRetrofit(context, false).create(ApiService.class).getPage(url);
        // Only 301 and 302 are acted on. Any other status does nothing, and network failures are
        // dropped silently.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.code() == 302 || response.code() == 301) {
                        String url = response.headers().get("Location").split("/sent")[0];
                        parseVideoPage(url, getLastPathSegment(url));
                    }
                } catch (Exception e) {
                    // A missing Location header throws on split, and that ends here as a toast.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void parseVideoPage(String url, String pinId) {
        Call<ResponseBody> call = RetrofitFactory.createRetrofit(context, true).create(ApiService.class).getPage(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // The whole body is read into a string and parsed by jsoup.
                        Document document = org.jsoup.Jsoup.parse(response.body().string());
                        try {
                            // When the page has no video element, first() returns null and attr
                            // throws. Control then passes to the JSON fallback in the catch block.
                            Element videoElement = document.select("video").first();
                            String linkVideo = videoElement.attr("src");
                            // Every hls and .m3u8 in the link is replaced, e.g. .../hls/a.m3u8
                            // becomes .../720p/a.mp4.
                            String url = linkVideo.replace("hls", "720p").replace(".m3u8", ".mp4");
                            String thumbnail = videoElement.attr("poster");
                            VideoDownloadTask download = new VideoDownloadTask(context, url, thumbnail, true);
                            download.execute();

                        } catch (Exception e) {
                            // No video element: read the pin from the page's embedded JSON data
                            Element dataScript = document.select("script[id=\"__PWS_DATA__\"]").first();
                            // A missing data script or a failed lookup below throws out of this
                            // catch into the outer one, which shows a toast.
                            String jsonRaw = dataScript.data();
                            JSONObject object = new JSONObject(jsonRaw);
                            JSONObject jObject = object.getJSONObject("props")
                                    .getJSONObject("initialReduxState")
                                    .getJSONObject("pins").getJSONObject(pinId);
                            // With org.json, a JSON null value equals null here, so that case
                            // takes the image branch. A missing videos key throws instead.
                            if (!jObject.get("videos").equals(null)) {
                                String videoSrc = String.valueOf(jObject.getJSONObject("videos").getJSONObject("video_list").getJSONObject("V_720P").get("url"));
                                String thumbnail = String.valueOf(jObject.getJSONObject("videos").getJSONObject("video_list").getJSONObject("V_720P").get("thumbnail"));
                                VideoDownloadTask download = new VideoDownloadTask(context, videoSrc, thumbnail, true);

                                download.execute();
                            } else {
                                String imageUrl = String.valueOf(jObject.getJSONObject("images").getJSONObject("orig").get("url"));
                                // The original image URL is passed as both url and thumbnail. With
                                // isVideo false the task calls downloadImage, which does not fetch
                                // a thumbnail.
                                VideoDownloadTask download = new VideoDownloadTask(context, imageUrl, imageUrl, false);
                                download.execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
