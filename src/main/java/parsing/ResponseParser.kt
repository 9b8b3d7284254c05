package parsing

import com.squareup.moshi.Moshi
import json.JsonMapper

/** Parses API responses with the SDK's Moshi. */
class ResponseParser(val moshi: Moshi = JsonMapper.moshi)
