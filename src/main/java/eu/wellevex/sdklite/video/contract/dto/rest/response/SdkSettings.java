/*
 * Holds SDK settings taken from a REST response: an audio on/off switch, message dictionaries
 * keyed by string, and a public forceAdhoc flag. Lombok generates the accessors, equality and
 * toString.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response;

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.MessagesDictionary;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class SdkSettings {

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public class AudioSettings {
		private Boolean enabled;
	}

	private AudioSettings audio;
	private Map<String, MessagesDictionary> messages;
	public boolean forceAdhoc = false;
}
