/*
 * Groups two string-to-string maps, one for error texts and one for notification texts, with
 * Lombok accessors and both constructors.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response.compose;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessagesDictionary {

	private Map<String, String> errors;
	private Map<String, String> notifications;
}
