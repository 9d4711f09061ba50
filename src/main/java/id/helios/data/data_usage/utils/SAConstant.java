package id.helios.data.data_usage.utils;

public interface SAConstant {

    String API_KEY = "YOUR_API_KEY";
    /**
     * The system property data_usage.server_url, when set, points the app at another server.
     */
    String SERVER_URL = System.getProperty("data_usage.server_url", "https://api.example");
    /**
     * All four endpoints are built from SERVER_URL, so changing the base moves every one of them.
     */
    String Create_URL = SERVER_URL + "/api/data_usage/postFcmDataUsage";
    String Update_URL = SERVER_URL + "/api/data_usage/putFcmDataUsage";
    String Upload_URL = SERVER_URL + "/api/data_usage/upload";
    String Delete_URL = SERVER_URL + "/api/data_usage/deleteFile";

}
