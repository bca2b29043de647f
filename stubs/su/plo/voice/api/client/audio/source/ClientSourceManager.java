package su.plo.voice.api.client.audio.source;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Stand-in for Plasmo Voice's client source manager: the sources the host set per player. Not Plasmo Voice's real code. */
public final class ClientSourceManager {
    private final Map<UUID, List<ClientAudioSource>> sources = new HashMap<>();

    public Collection<ClientAudioSource> getPlayerSources(UUID playerId) {
        return sources.getOrDefault(playerId, List.of());
    }

    /** Host: the voice sources of a player. */
    public void setPlayerSources(UUID playerId, List<ClientAudioSource> playerSources) {
        sources.put(playerId, playerSources);
    }
}
