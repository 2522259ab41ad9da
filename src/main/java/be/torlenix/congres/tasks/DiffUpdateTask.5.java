package be.torlenix.congres.tasks;
import android.content.Context;
import be.torlenix.congres.core.Global;
import be.torlenix.congres.db.SQLiteDataHelper;
import be.torlenix.congres.models.localization.AuctionLocalization;
import be.torlenix.congres.models.localization.NewsLocalization;
import be.torlenix.congres.models.localization.ParticipantLocalization;
import be.torlenix.congres.models.localization.ProgramLocalization;
import be.torlenix.congres.models.localization.SpeakerLocalization;
import be.torlenix.congres.models.mainmodels.AuctionModel;
import be.torlenix.congres.models.mainmodels.InvitationModel;
import be.torlenix.congres.models.mainmodels.NewsModel;
import be.torlenix.congres.models.mainmodels.ParticipantModel;
import be.torlenix.congres.models.mainmodels.ProgramModel;
import be.torlenix.congres.models.mainmodels.SpeakerModel;
import be.torlenix.congres.models.mainmodels.SubmoduleModel;
import be.torlenix.congres.models.relations.ItemRelations;
import be.torlenix.congres.models.relations.PdfRelations;
import be.torlenix.congres.models.relations.ProgramSession;
import be.torlenix.congres.models.relations.ProgramsTourists;
import be.torlenix.congres.models.relations.TagsRelations;
import be.torlenix.congres.utils.DateUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {

    public static class UpdateResult{

        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId){
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * the database helper
     */
    private SQLiteDataHelper dbHelper;

    private void fetchNews(JSONObject newsObject) throws JSONException, ParseException{
        JSONArray updated = newsObject.getJSONArray("updated");
        JSONArray deleted = newsObject.getJSONArray("deleted");

        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<NewsModel, Integer> newsDAO = dbHelper.getNewsDAO();
        RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO = dbHelper.getSubModuleDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();

        List<Integer> pdfToDelete = new ArrayList<>();

        for(int i = 0; i < deleted.length(); i++){
            int value = deleted.getInt(i);

            newsDAO.deleteById(value);
            deleteTagsRelations(5, value, tagsRelationsDAO);
            removeLocalization(NewsLocalization.class,value);
            pdfToDelete.addAll(deletePdfRelations(5, value, pdfRelationsDAO));
        }

        for(int i = 0; i < updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int newsId = data.optInt("id");

            // create a new news model
            NewsModel model = new NewsModel();
            model.setId(newsId);
            model.setImage(data.optInt("logo-id",-1));
            model.setTwitterLink(data.optString("link_for_twitter"));
            model.setYoutube(data.optString("youtubeUrlLink"));
            model.setDate(DateUtils.NEWS_FROM.parse(data.optString("date")).getTime());

            // save pdf-relations
            pdfToDelete.addAll(deletePdfRelations(5, newsId, pdfRelationsDAO));
            fetchPdfRelations(getContext(), dbHelper,
                    5, newsId,
                    data, pdfRelationsDAO, pdfToDelete);

            // remove the tags for this news-item
            deleteTagsRelations(5, newsId, tagsRelationsDAO);

            removeLocalization(NewsLocalization.class, newsId);

            if(data.has("submodule")){
                JSONObject object = data.getJSONObject("submodule");
                SubmoduleModel subModule = new SubmoduleModel();
                subModule.setId(object.getInt("id"));
                subModule.setActionType(object.optInt("actionType", 0));
                model.setSubmodule(subModule.getId());
                subModuleDAO.createIfNotExists(subModule);
            }

            // fetch the tags
            fetchTagsRelations(5, newsId, data, tagsRelationsDAO);

            //localization
            if(data.has("localization")){
                HashMap<String, NewsLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        NewsLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new NewsLocalization();
                            localization.setOwnerId(newsId);
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(NewsLocalization.class, localizations.values(), newsId);
            }

            // make the model a favorite if it is one
            NewsModel favoriteModel = newsDAO.queryForId(newsId);
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite(),
                    favoriteModel != null && favoriteModel.isFavoriteSetFromBackEnd());

            // finally update/create the model
            newsDAO.createOrUpdate(model);
        }
    }

    public static void fetchPrograms(JSONObject programsObject, Context context, SQLiteDataHelper dbHelper, boolean isMeetings) throws JSONException, ParseException{
        JSONArray updated = programsObject.getJSONArray("updated");
        JSONArray deleted = programsObject.getJSONArray("deleted");

        RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dbHelper.getProgramsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ProgramSession, Integer> programSessionsDAO = dbHelper.getProgramSessionsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDAO = dbHelper.getPdfRelationsDao();
        RuntimeExceptionDao<ProgramsTourists, Integer> programTouristsDAO = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        List<Integer> pdfToDelete = new ArrayList<>();

        // delete the programs that needed to be deleted
        for(int i = 0; i < deleted.length(); i++){
            int value = deleted.getInt(i);

            programsDAO.deleteById(value);
            deleteTagsRelations(1, value, tagsRelationsDAO);
            deleteItemRelations(1, 4, value, true, itemRelationsDAO);
            deleteItemRelations(1, 2, value,true, itemRelationsDAO);
            deleteItemRelations(1, 62, value, true, itemRelationsDAO);
            programTouristsDAO.delete(programTouristsDAO.queryForEq("program", value));
            pdfToDelete.addAll(deletePdfRelations(1, value, pdfRelationsDAO));
            staticRemoveLocalization(dbHelper, ProgramLocalization.class, value);
        }

        for(int i = 0; i < updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
            int id = data.optInt("id");

            ProgramModel model = new ProgramModel();
            model.setId(id);
            model.setOrganization(data.optString("organization"));
            model.setLocation(data.optInt("location-id"));
            model.setTimeLineLocation(data.optInt("timelineId"));
            model.setImage(data.optInt("logo-id", -1));
            model.setParticipants(data.optString("participants"));
            model.setSessionsEnabled(data.optBoolean("sessionsEnabled"));
            model.setGeneral(data.optBoolean("general"));
            model.setPrivate(isMeetings || data.optBoolean("isPrivate"));
            model.setIsUsedForMeetings(isMeetings);
            model.setRatingEnabled(data.optBoolean("ratingEnabled"));
            model.setTheme(data.optInt("topic-id", -1));
            model.setStartTime(DateUtils.PROGRAMS.parse(data.optString("start-time")));
            model.setEndTime(DateUtils.PROGRAMS.parse(data.optString("end-time")));
            model.setIsInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));
            model.setVirtualUser(data.optInt("virtualUserId", 0));
            model.setUrl(data.optString("url"));
            model.setMoreInfoOption(data.optBoolean("moreInfoOption"));

            switch (data.optInt("state", 0)){
                case 0:
                    model.setState(InvitationModel.State.UNKNOWN);
                    break;
                case 1:
                    model.setState(InvitationModel.State.ACCEPTED);
                    break;
                case 2:
                    model.setState(InvitationModel.State.DECLINED);
                    break;
            }

            deleteTagsRelations(1, id, tagsRelationsDAO);
            deleteItemRelations(1, 4, id, true, itemRelationsDAO);
            deleteItemRelations(1, 2, id, true, itemRelationsDAO);
            deleteItemRelations(1, 62, id, true, itemRelationsDAO);
            programTouristsDAO.delete(programTouristsDAO.queryForEq("program", id));
            programSessionsDAO.delete(programSessionsDAO.queryForEq("program", id));
            staticRemoveLocalization(dbHelper, ProgramLocalization.class, id);
            pdfToDelete.addAll(deletePdfRelations(1, id, pdfRelationsDAO));

            // save pdf-relations
            fetchPdfRelations(context, dbHelper,
                    1, id,
                    data, pdfRelationsDAO, pdfToDelete);

            // tags
            fetchTagsRelations(1, id, data, tagsRelationsDAO);

            // speakers
            fetchItemRelations("speakers", 1, 4, id, data, true, itemRelationsDAO);

            // exhibitors
            fetchItemRelations("exhibitors", 1, 2, id, data, true, itemRelationsDAO);

            // participants
            fetchItemRelations("users", 1, 62, id, data, true, itemRelationsDAO);

            // fill in tourists
            if(data.has("touristicInfosA")) {
                JSONArray tempArray = data.optJSONArray("touristicInfosA");
                for(int j = 0; j < tempArray.length(); j++){
                    ProgramsTourists pt = new ProgramsTourists();
                    JSONObject tempData = tempArray.getJSONObject(j);

                    pt.setProgram(id);
                    pt.setPerson(tempData.optInt("id"));
                    pt.setSequenceNumber(tempData.optInt("order"));

                    programTouristsDAO.createOrUpdate(pt);
                }
            }

            // sessions
            if(data.has("sessions")) {
                JSONArray tempArray = data.optJSONArray("sessions");
                for(int j = 0; j < tempArray.length(); j++){
                    ProgramSession ps = new ProgramSession();
                    ps.setProgram(id);
                    ps.setSession(tempArray.getInt(j));

                    programSessionsDAO.createOrUpdate(ps);
                }
            }

            // localization
            if(data.has("localization")){
                HashMap<String, ProgramLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        ProgramLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new ProgramLocalization();
                            localization.setOwnerId(id);
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                staticSaveLocaLization(dbHelper, ProgramLocalization.class, localizations.values(), id);
            }

            ProgramModel oldModel = programsDAO.queryForId(id);
            if(oldModel != null){
                model.setFavorite(isMeetings || model.isGeneral()|| oldModel.isFavorite());
                model.setMoreInfoOptionOn(oldModel.isMoreInfoOptionOn());

                if(oldModel.getRating() > 0){
                    model.setRating(oldModel.getRating());
                }
            }

            if(isMeetings){
                model.setFavorite(true);
            }

            programsDAO.createOrUpdate(model);
        }
    }

    private void fetchSpeakers(JSONObject rootObject) throws JSONException{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = dbHelper.getSpeakersDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int speakerId = deleted.getInt(i);
            speakersDAO.deleteById(speakerId);
            deleteTagsRelations(4, speakerId, tagsRelationsDAO);
            removeLocalization(SpeakerLocalization.class, speakerId);
        }

        for(int i = 0;i <  updated.length(); i++){
            JSONObject data = updated.getJSONObject(i).getJSONObject("fields");

            SpeakerModel model = new SpeakerModel();
            model.setPosition(data.optString("position"));
            model.setId(data.optInt("id"));
            model.setInsertion(data.optString("insertion", ""));
            model.setPhoneNumber(data.optString("phone"));
            model.setAddress(data.optString("address"));
            model.setEmail(data.optString("email"));
            model.setCompanyName(data.optString("company"));
            model.setWebsite(data.optString("web-site"));
            model.setTwitterUrl(data.optString("twitterUrl"));
            model.setLinkedinUrl(data.optString("linkedinUrl"));
            model.setImage(data.optInt("logo-id", -1));
            model.setNameTitle(data.optString("title"));
            model.setIsInEvent(data.optBoolean("hasAccount"));
            model.setEventId(data.optInt("accountId", 0));

            // remove & delete all possible localization-instances
            removeLocalization(SpeakerLocalization.class, model.getId());

            // delete the tags-relations for this speaker
            deleteTagsRelations(4, model.getId(), tagsRelationsDAO);

            //fetch the tags
            fetchTagsRelations(4, model.getId(), data, tagsRelationsDAO);

            // localization
            if(data.has("localization")){
                HashMap<String, SpeakerLocalization> localizations = new HashMap<>();

                JSONArray locArray = data.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        SpeakerLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new SpeakerLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("firstname")){
                            localization.setFirstName(value);
                        }else if(field.equals("lastname")){
                            localization.setLastName(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(SpeakerLocalization.class, localizations.values(), model.getId());
            }

            // make the speaker a favorite speaker
            SpeakerModel favoriteModel = speakersDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());

            // update or create the row-entry
            speakersDAO.createOrUpdate(model);
        }
    }


    private void fetchParticipants(JSONObject rootObject) throws JSONException{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();
        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int participantId = deleted.getInt(i);
            participantsDAO.deleteById(participantId);
            removeLocalization(ParticipantLocalization.class, participantId);
        }

        for(int i = 0;i <  updated.length(); i++){
            JSONObject participantsData = updated.getJSONObject(i).getJSONObject("fields");
            ParticipantModel model = new ParticipantModel();

            model.setNameTitle(participantsData.optString("title"));
            model.setPosition(participantsData.optString("position"));
            model.setId(participantsData.optInt("id"));
            model.setInsertion(participantsData.optString("insertion", ""));
            model.setPhoneNumber(participantsData.optString("phone"));
            model.setAddress(participantsData.optString("address"));
            model.setEmail(participantsData.optString("email"));
            model.setCompanyName(participantsData.optString("company"));
            model.setWebsite(participantsData.optString("web-site"));
            model.setImage(participantsData.optInt("logo-id", -1));
            model.setTwitterUrl(participantsData.optString("twitterUrl"));
            model.setLinkedinUrl(participantsData.optString("linkedinUrl"));
            model.setFacebook(participantsData.optString("facebookUrl"));
            model.setIsInEvent(participantsData.optBoolean("hasAccount"));
            model.setEventId(participantsData.optInt("accountId", 0));

            // remove & delete all possible localization-instances
            removeLocalization(ParticipantLocalization.class, model.getId());

            if(participantsData.has("localization")){
                HashMap<String, ParticipantLocalization> localizations = new HashMap<>();

                JSONArray locArray = participantsData.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        ParticipantLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new ParticipantLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("firstname")){
                            localization.setFirstName(value);
                        }else if(field.equals("lastname")){
                            localization.setLastName(value);
                        }else if(field.equals("brief-description")){
                            localization.setBriefDescription(value);
                        }else if(field.equals("full-description")){
                            localization.setFullDescription(value);
                        }
                    }
                }

                saveLocaLization(ParticipantLocalization.class, localizations.values(), model.getId());
            }

            // make the participant a favorite participant
            ParticipantModel favoriteModel = participantsDAO.queryForId(model.getId());
            model.setFavorite(favoriteModel != null && favoriteModel.isFavorite());

            participantsDAO.createOrUpdate(model);
        }
    }

    public void fetchAuctions(JSONObject rootObject) throws Exception{
        JSONArray updated = rootObject.getJSONArray("updated");
        JSONArray deleted = rootObject.getJSONArray("deleted");

        RuntimeExceptionDao<AuctionModel, Integer> auctionsDAO = dbHelper.getAuctionDAO();
        // first delete the items with the specified id's
        for(int i = 0; i < deleted.length(); i++){
            int auctionId = deleted.getInt(i);
            auctionsDAO.deleteById(auctionId);
            removeLocalization(AuctionLocalization.class, auctionId);
        }

        for(int i = 0; i < updated.length(); i++){
            AuctionModel model = new AuctionModel();

            JSONObject auctionData = updated.getJSONObject(i).getJSONObject("fields");
            model.setId(auctionData.getInt("id"));
            model.setImage(auctionData.optInt("logo-id"));
            model.setExhibitor(auctionData.optInt("exhibitorId"));
            model.setFacility(auctionData.optInt("facilityId"));

            // remove & delete all possible localization-instances
            removeLocalization(AuctionLocalization.class, model.getId());

            //localization
            if(auctionData.has("localization")){
                HashMap<String, AuctionLocalization> localizations = new HashMap<>();

                JSONArray locArray = auctionData.getJSONArray("localization");
                for(int j = 0; j < locArray.length(); j++){
                    JSONObject fieldData = locArray.getJSONObject(j);
                    String locale = fieldData.optString("locale");
                    if(Global.availableLanguages.contains(locale)){
                        // update the localization if it exists
                        AuctionLocalization localization = localizations.get(locale);
                        // create it if it doesn't exist
                        if(localization == null){
                            localization = new AuctionLocalization();
                            localization.setOwnerId(model.getId());
                            localization.setLanguage(locale);
                            localizations.put(locale, localization);
                        }

                        String value = fieldData.optString("value");
                        String field = fieldData.optString("field");
                        if(field.equals("title")){
                            localization.setTitle(value);
                        }else if(field.equals("description")){
                            localization.setDescription(value);
                        }
                    }
                }

                saveLocaLization(AuctionLocalization.class, localizations.values(), model.getId());
            }


            auctionsDAO.createOrUpdate(model);
        }
    }


}
