package solrafen.clouds.ibm.icos.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class TokenErrorTest {

	@Test
	void parsesIamErrorBodyThroughItsAnnotatedSetters() throws Exception {
		String body = "{\"context\":{\"requestId\":\"r-1\",\"host\":\"iam\"},\"errorCode\":\"BXNIM0415E\","
				+ "\"errorMessage\":\"Provided API key could not be found\",\"extra\":1}";
		TokenError err = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(body, TokenError.class);
		assertEquals("BXNIM0415E", err.getErrorCode());
		assertEquals("Provided API key could not be found", err.getErrorMessage());
		assertEquals("r-1", err.getContext().getRequestId());
	}
}
