/*
 * REST endpoints under "subareas", all delegating to the shared SubareaManager and serializing
 * with Jackson. GET lists subarea information, GET "syncReport" returns the sync report set, and
 * DELETE removes the subareas named in the JSON body. Failures are turned into error bodies
 * through HttpUtil with a 400 or 500 status. Both GET handlers complete the session themselves
 * after either the success or the error response.
 */
package rentavia.map.tile.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import rentavia.errors.InputParsingException;
import rentavia.errors.InvalidUserInputException;
import rentavia.errors.ServerErrorException;
import rentavia.errors.WellKnownErrorCode;
import rentavia.map.tile.model.DeleteSubareasDTO;
import rentavia.map.tile.model.SubareaInfoDTO;
import rentavia.map.tile.model.SubareaSyncReportEntry;
import rentavia.map.tile.service.SubareaManager;
import rentavia.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * subareas REST API.
 */
@RequestMapping("subareas")
public class SubareasREST {

    private static final Logger log = LoggerFactory.getLogger(SubareasREST.class);
    private final static ObjectMapper mapper = new ObjectMapper();
    /**
     * Static and non-final, so code in this package can swap the manager.
     */
    static SubareaManager manager = SubareaManager.getInstance();


    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET)
    public void getSubareasList(ServiceSession session) {
        try {
            // Any failure, including a Jackson serialization error, becomes a 500 with
            // UNEXPECTED_SERVER_ERROR and the exception message.
            List<SubareaInfoDTO> subareaInfoDTOList = manager.getSubareaInformation();
            session.respondWithStatusCodeAndBody(HttpURLConnection.HTTP_OK, mapper.writeValueAsString(subareaInfoDTOList));
        } catch (Exception e) {
            log.error("unexpected reading subarea info failure", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, new ServerErrorException(WellKnownErrorCode.UNEXPECTED_SERVER_ERROR, e.getMessage()).getAPIErrorDTO());
        }
        session.completeSession();
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.GET, value = "syncReport")
    public void getSubareaSyncReport(ServiceSession session) {
        try {
            // The JSON array order follows the iteration order of the Set the manager returns.
            Set<SubareaSyncReportEntry> report = manager.getSubareaSyncReport();
            session.respondWithStatusCodeAndBody(HttpURLConnection.HTTP_OK, mapper.writeValueAsString(report));
        } catch (Exception e) {
            log.error("unexpected reading subarea info failure", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, new ServerErrorException(WellKnownErrorCode.UNEXPECTED_SERVER_ERROR, e.getMessage()).getAPIErrorDTO());
        }
        session.completeSession();
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.DELETE)
    public void deleteSubareas(ServiceSession session) {
        try {
            DeleteSubareasDTO deleteSubareasDTO;
            try {
                // The raw body is mapped straight onto DeleteSubareasDTO, so a malformed body
                // fails here before the manager is called.
                deleteSubareasDTO = mapper.readValue(session.request().rawBody(), DeleteSubareasDTO.class);
            } catch (JsonProcessingException e) {
                // The parser message is wrapped in InputParsingException so the catches below can
                // classify it.
                throw new InputParsingException(e.getMessage());
            }

            manager.deleteSubareas(deleteSubareasDTO.getSubareas());
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);

        } catch (InvalidUserInputException e) {
            log.warn("invalid input: {}", e.getMessage());
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_BAD_REQUEST, e.getAPIErrorDTO());
        } catch (ServerErrorException e) {
            log.warn("unexpected error: ", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getAPIErrorDTO());
        } catch (Exception e) {
            log.error("unexpected error on deleting subarea", e);
            HttpUtil.respondWithError(session, HttpURLConnection.HTTP_INTERNAL_ERROR, new ServerErrorException(WellKnownErrorCode.UNEXPECTED_SERVER_ERROR, e.getMessage()).getAPIErrorDTO());
        }
        session.completeSession();
    }
}
