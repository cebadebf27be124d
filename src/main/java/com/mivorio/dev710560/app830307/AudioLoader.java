package com.mivorio.dev710560.app830307;

/** What a screen holds of the cache service's loading; the screens only declare and clear it. */
public interface AudioLoader {
}
