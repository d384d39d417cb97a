// Stand-in for the MRGS backend's COPPA endpoints (parent's email consent), registered on an MRGSBackend.
// It issues a token for each email it is sent; a token is marked proceeded only when a test confirms that email.
package games.my.mrgs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MRGSCoppaBackend {
    // token -> email
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> proceeded = ConcurrentHashMap.newKeySet();

    public MRGSCoppaBackend(MRGSBackend backend) {
        backend.addRest("coppa/email/create/", request -> {
            String email = request.post.get("email");
            if (email == null || email.isEmpty()) {
                return new JSONObject().put("action", "coppa_email_create").put("errorText", "email is empty");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, email);
            return new JSONObject().put("action", "coppa_email_create")
                    .put("response", new JSONObject().put("email", email).put("token", token));
        });
        backend.addRest("coppa/email/check/", request -> {
            JSONArray asked = request.jsonObject().getJSONArray("token");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                String token = asked.getString(i);
                answer.put(new JSONObject().put("token", token)
                        .put("isValid", tokens.containsKey(token) ? 1 : 0)
                        .put("proceeded", proceeded.contains(token) ? 1 : 0));
            }
            return new JSONObject().put("action", "coppa_email_check").put("response", answer);
        });
    }

    /** The parent behind this email gives consent: each token issued for it becomes proceeded. */
    public int confirm(String email) {
        int count = 0;
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(email)) {
                proceeded.add(entry.getKey());
                count++;
            }
        }
        return count;
    }

    /** The tokens issued so far expire. */
    public void expireAll() {
        tokens.clear();
        proceeded.clear();
    }
}
