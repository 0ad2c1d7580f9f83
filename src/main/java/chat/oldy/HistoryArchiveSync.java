package chat.oldy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded sweep that uploads archive copies of local messages that are not
 * yet marked as stored in the cloud.
 */
final class HistoryArchiveSync {
    /**
     * Kept across passes so each pass continues where the last one stopped. The modulo keeps it in
     * range if the message list shrank.
     */
    private int scan;

    int pass(Api api, Vault vault) throws Exception {
        JSONArray messages = vault.copy().getJSONArray("messages");
        int total = messages.length(); if (total == 0) return 0;
        scan %= total;
        int visited = 0, attempts = 0, uploaded = 0;
        // Each message is visited at most once and at most ten uploads are tried per pass.
        while (visited < total && attempts < 10 && !Thread.currentThread().isInterrupted()) {
            JSONObject row = messages.getJSONObject(scan);
            scan = (scan + 1) % total; visited++;
            String status = row.optString("status"), id = row.optString("id");
            // Skips rows not in the vault, rows still preparing, pending or failed, and rows
            // already copied: the v2 flag for outgoing rows, the cloud flag for incoming ones.
            if (!vault.has(id) || row.optBoolean("preparing")
                || status.equals("pending") || status.equals("failed")
                || (row.optBoolean("out") ? row.optBoolean("history_copy_v2") : row.optBoolean("cloud"))) continue;
            // Only rows that reach an upload count toward the limit of ten.
            attempts++;
            try {
                JSONObject response = api.call("/history/store", new JSONObject()
                    .put("envelope", vault.archiveEnvelope(row)), vault.token());
                // A row is marked saved only when the server confirms it was stored.
                if (response.optBoolean("stored")) { vault.cloudSaved(id); uploaded++; }
            } catch (Api.Failure e) {
                // Authorization failures are passed to the caller; other failures are skipped.
                if (e.status == 401) throw e;
            }
            catch (Exception ignored) {}
        }
        return uploaded;
    }
}
