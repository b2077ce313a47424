package com.soldetra.soldetra.net;

import java.util.List;
import java.util.Map;

public interface HeaderResponseCallback extends ResponseCallback {
    void onHeaders(Map<String, List<String>> headers);
}
