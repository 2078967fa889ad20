/*
 * Builds the story document and the test script in one pass. processRoot reads the root scene and
 * writes the page head with inlined styles and scripts, the story index, the notes, the
 * preparation tests and a use case diagram, then walks each top-level action. processAction writes
 * one step (heading, screen, notes, test lines, navigation edge) and hands off to
 * processNextScene, which loads the linked scene and calls processAction for each of its actions.
 * The two recurse until a scene is missing, a link returns to a scene already reached on the same
 * path, or an action names another story. Cloned DocNumbers carry scenario and step numbering down
 * each branch, and a per-scene copy of sceneInfos records where each path with parameters was
 * first reached.
 */
package ralralia;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders the root story file into ralralia.html and storytest.txt under link.getToBase(),
 * following each top-level action through its linked scenes recursively.
 */
public class StoryUtils {

    private StoryUtils() {
        // NOP
    }

    /**
     * Both action loops below pass the same 1-based index to toUserStoryID, so an action without
     * an id gets the same "USnn" in the index link, the diagram and its chapter anchor.
     */
    public static void processRoot(String rootLink, boolean docEnabled, boolean testEnabled) {
        BufferedFileWriter writer = new BufferedFileWriter(docEnabled, testEnabled);
        Link link = new Link(rootLink);
        // The root link serves as both the scene's link and its parent link.
        Scene scene = XmlUtils.createScene(rootLink, link, link);

        // Styles and scripts are gathered before any output because they belong inside the head.
        String styleTags = generateStyleTags(scene, rootLink);
        String scriptTags = generateScriptTags(scene, rootLink);

        writer.doc("<html><head><meta charset=\"UTF-8\"><title>ralralia</title>");
        if (!styleTags.isEmpty()) {
            writer.doc(styleTags);
        }
        if (!scriptTags.isEmpty()) {
            writer.doc(scriptTags);
        }
        writer.doc("</head><body>");

        if (scene.screen.isNotEmpty()) {
            String style = scene.screen.attrs.get("style");
            // A missing style becomes "" so the concatenated style attribute never contains
            // "null".
            style = style == null ? "" : style;
            String htmlText = HtmlParser.parse(scene.screen.bodyText, link);
            writer.doc("<div ralralia=\"screen\" " + toAttributesString(scene.screen, new String[]{"id", "name", "class"}) +
                    " style=\"border:1px solid black; padding:10px; display:inline-block;" + style + "\">" +
                    htmlText + "</div><br>");
        }

        writer.doc("<blockquote>");
        Map<String, String> usecaseNames = new HashMap<>();
        int actionIdx = 1;
        for (SceneTag action : scene.actions) {
            String userStoryID = toUserStoryID(action, actionIdx);
            String name = action.attrs.get("name");
            // The key is trimmed and lowercased because UmlUtils lowercases the IDs listed in
            // include and extend attributes before looking them up, e.g. id "US01" with name
            // "Login" is stored as "us01" -> "[US01] Login".
            usecaseNames.put(userStoryID.trim().toLowerCase(), "[" + userStoryID + "] " + name);
            writer.doc(actionIdx + ". [" + userStoryID + "] <a href=\"#sdoc_us_" + userStoryID + "\">" + name + "</a><br>");
            actionIdx++;
        }
        if (!scene.actions.isEmpty()) {
            writer.doc("<br>");
        }

        for (SceneTag note : scene.notes) {
            writer.doc("<span ralralia=\"note\" " + toAttributesString(note, new String[]{"id", "name", "class", "style"}) +
                    ">" + note.bodyText + "</span><br>");
        }
        if (!scene.notes.isEmpty()) {
            writer.doc("<br>");
        }
        writer.doc("</blockquote>");

        writer.initSingleTestScenario();
        // Root scene tests become Given lines unless their gwt attribute names another clause, and
        // gwt="false" passes a null clause.
        for (SceneTag test : scene.tests) {
            writer.test(toStepClauseByGwt(StepClause.Given, test), test.bodyText, false);
        }
        // The blank test line that closes the preparation group is written only when there were
        // tests.
        if (!scene.tests.isEmpty()) {
            writer.test("", false, false);
        }

        // generate the use case diagram
        String useCaseImgTag = UmlUtils.createUseCaseDiagram(usecaseNames, scene);
        writer.doc(useCaseImgTag + "<br><br>");

        if (!scene.tests.isEmpty()) {
            writer.doc("<br><h2>Test Scenarios: Preparation</h2>");
            writer.doc("<blockquote>");
            writer.doc("<pre ralralia=\"test\" style=\"border:1px solid black; display:inline-block; padding:10px;\">" +
                    writer.getSingleTestScenario() + "</pre>");
            writer.doc("</blockquote>");
        }

        // sceneInfos is never filled here; processNextScene only adds to its own copies, so every
        // top-level action reaches processAction with an empty map and takes the story-start
        // branch.
        Map<String, SceneInfo> sceneInfos = new HashMap<>();
        DocNumbers docNumbers = new DocNumbers();
        // Zero-based here, unlike the index loop; processAction prints nth + 1 in the story
        // heading and omits the separating blank test line for nth 0.
        int actionIndex = 0;
        for (SceneTag action : scene.actions) {
            String userStoryID = toUserStoryID(action, actionIndex + 1);
            docNumbers.nextChapter();

            // A new diagram per story keeps each Navigation Map limited to the edges of that
            // story.
            StateDiagram stateDiagram = new StateDiagram();
            writer.initSingleTestScenario();
            processAction(writer, false, actionIndex, docNumbers, userStoryID,
                    scene, action, null, link, sceneInfos, stateDiagram);
            writer.mergeExceptions();
            // Closes the blockquote left open by the last step of the story, since each step
            // closes the previous one and opens its own.
            writer.doc("</blockquote>");

            if (!stateDiagram.isEmpty()) {
                writer.doc("<h2 style=\"display:inline-block; margin-bottom:0px;\">Navigation Map: [" + userStoryID + "]</h2>" +
                        "<br>");
                writer.doc(stateDiagram.toImgTag());
                writer.doc("<br>");
            }
            writer.doc("<br><h2>Test Scenarios: [" + userStoryID + "]</h2>");
            writer.doc("<blockquote>");
            writer.doc("<pre ralralia=\"test\" style=\"border:1px solid black; display:inline-block; padding:10px;\">" +
                    writer.getSingleTestScenario() + "</pre>");
            writer.doc("</blockquote>");
            actionIndex++;
        }

        writer.doc("</body></html>");
        writer.save(link.getToBase() + "ralralia.html", link.getToBase() + "storytest.txt");
    }

    /**
     * Writes one step and follows its link, returning the scenario number reached so later sibling
     * branches continue the numbering. The size of sceneInfos tells the depth: 0 means a top-level
     * action that starts a user story, 1 means the first scene reached from that story, and larger
     * values mean deeper scenes. nth is the zero-based position among the actions of the current
     * scene.
     */
    private static ScenarioNumber processAction(BufferedFileWriter writer, boolean isException, int nth, DocNumbers docNumbers,
            String userStoryID, Scene scene, SceneTag action, SceneTag parentAction, Link link,
            Map<String, SceneInfo> sceneInfos, StateDiagram stateDiagram) {
        writer.setIsException(isException);
        int actionCount = sceneInfos.size();
        String actionText = action.attrs.get("name");
        if (actionCount == 0) {
            // story name (a user story starts)
            writer.doc("<br><h1 ralralia=\"name\" id=\"sdoc_us_" + userStoryID + "\">" +
                    (nth + 1) + ". [" + userStoryID + "] " + actionText + "</h1>");
            writer.doc("<blockquote>");

            String testPrefix = action.attrs.get("test");
            // The test attribute overrides the name as the test label; when both are missing, no
            // Story line is written.
            testPrefix = testPrefix != null ? testPrefix : actionText;
            if (testPrefix != null && !testPrefix.trim().isEmpty()) {
                // A blank line separates stories in the test output, except before the first one.
                if (nth > 0) {
                    writer.test("");
                }
                writer.test("Story: [" + userStoryID + "] " + testPrefix);
            }

            writer.initStepClause();
            // Only tests marked insert="before" are written here; the rest are written after the
            // step.
            outTests(writer, action, false);
        } else {
            // A new scenario starts for every sibling after the first, and also for the first
            // action of the first scene reached from the story. For example, if that scene has
            // actions a0 and a1, a0 opens "Main Scenario" and a1 opens "Alternative Scenario",
            // while a first child in a deeper scene continues the current scenario with its next
            // step.
            if ((nth == 0 && actionCount == 1) || nth > 0) {
                writer.initStepClause();
                String exception = action.attrs.get("exception");
                // Once an action is marked exception="true", the flag is passed down to every
                // deeper step and is not cleared further down that branch.
                if (!isException && exception != null && exception.trim().equalsIgnoreCase("true")) {
                    isException = true;
                    writer.setIsException(isException);
                }
                docNumbers.nextScenario(isException);
            }

            // Closes the previous step's blockquote so the scenario heading sits outside it.
            writer.doc("</blockquote>");
            if (nth == 0 && actionCount == 1) {
                // multiple branches at the first action
                writer.doc("<h2 style=\"display:inline-block; margin-bottom:0px;\">Main Scenario</h2>" +
                        "<br>");
                writer.test("");
                writer.test("Main Scenario:");
            } else if (nth > 0) {
                // A branch whose parent step number is 0 starts from the story heading; otherwise
                // it links to the parent step's anchor, labelled like "1-3".
                String parentLabel = (docNumbers.getParentStepNo() == 0) ?
                        "<a href=\"#sdoc_us_" + userStoryID + "\">beginning</a>" :
                        "<a href=\"#sdoc_scene_" + userStoryID + "_" + docNumbers.getParentScenarioId() + "_" +
                                docNumbers.getParentStepNo() + "\">" + docNumbers.getParentScenarioId() + "-" +
                                docNumbers.getParentStepNo() + "</a>";

                if (writer.isException()) {
                    writer.doc("<h2 style=\"display:inline-block; margin-bottom:0px;\">Exception Scenario " +
                            docNumbers.getScenarioNo() + ":</h2> " +
                            (docNumbers.getParentStepNo() == 0 ? "Starts" : "Continued") + " from " +
                            parentLabel + "<br>");
                    writer.test("");
                    writer.test("Exception Scenario " + docNumbers.getScenarioNo() + ":" +
                            (docNumbers.getParentStepNo() == 0 ? "" :
                                    " Continued from the " +
                                            docNumbers.getParentScenarioId() + "-" +
                                            docNumbers.getParentStepNo()));
                } else {
                    writer.doc("<h2 style=\"display:inline-block; margin-bottom:0px;\">Alternative Scenario " +
                            docNumbers.getScenarioNo() + ":</h2> " +
                            (docNumbers.getParentStepNo() == 0 ? "Starts" : "Continued") + " from " +
                            parentLabel + "<br>");
                    writer.test("");
                    writer.test("Alternative Scenario " + docNumbers.getScenarioNo() + ":" +
                            (docNumbers.getParentStepNo() == 0 ? "" :
                                    " Continued from the " +
                                            docNumbers.getParentScenarioId() + "-" +
                                            docNumbers.getParentStepNo()));
                }
            }

            writer.doc("<blockquote>");
            // a screen
            docNumbers.nextStep();
            writer.doc("<span id=\"sdoc_scene_" + userStoryID + "_" + docNumbers.getScenarioId() + "_" +
                    docNumbers.getStepNo() + "\"></span>");

            if (scene.screen.isNotEmpty()) {
                String style = scene.screen.attrs.get("style");
                style = style == null ? "" : style;
                String htmlText = HtmlParser.parse(scene.screen.bodyText, link);
                writer.doc("<br>");
                writer.doc("<div ralralia=\"screen\" " + toAttributesString(scene.screen, new String[]{"id", "name", "class"}) +
                        " style=\"border:1px solid black; padding:10px; display:inline-block;" + style + "\">" +
                        htmlText + "</div><br>");
            }
            if (!scene.notes.isEmpty()) {
                writer.doc("<br>");
            }
            for (SceneTag note : scene.notes) {
                writer.doc("<span ralralia=\"note\" " + toAttributesString(note, new String[]{"id", "name", "class", "style"}) +
                        ">" + note.bodyText + "</span><br>");
            }

            // The parent action's after-tests and then the scene's own tests are written before
            // this action's heading, so checks on arriving at the screen come before the next When
            // line.
            outTests(writer, parentAction);
            outTests(writer, scene);

            writer.doc("<h3 style=\"display:inline-block; margin-bottom:0px;\">" +
                    docNumbers.getScenarioId() + "-" + docNumbers.getStepNo() + ". " + actionText +
                    "</h3><br>");
            // Before-tests of this action follow its heading and precede its When line.
            outTests(writer, action, false);
            if (action.tagName != null) {
                String testPrefix = action.attrs.get("test");
                testPrefix = testPrefix != null ? testPrefix : actionText;
                if (testPrefix != null && !testPrefix.trim().isEmpty()) {
                    writer.test(toStepClauseByGwt(StepClause.When, action), "  " +
                            docNumbers.getScenarioId() + "-" + docNumbers.getStepNo() + ". ", testPrefix);
                }
            }
            // Deeper sibling branches draw their edge from the parent action's link. Top-level
            // steps, first actions and the first scene of a story draw it from the current page's
            // path.
            if (actionCount != 1 && nth > 0 && parentAction != null) {
                stateDiagram.add(parentAction.attrs.get("link"), action.attrs.get("link"),
                        action.attrs.get("id"), docNumbers.getScenarioId() + "-" +
                                docNumbers.getStepNo() + ". " + actionText);
            } else {
                stateDiagram.add(link.getPath(), action.attrs.get("link"),
                        action.attrs.get("id"), docNumbers.getScenarioId() + "-" +
                                docNumbers.getStepNo() + ". " + actionText);
            }
        }

        if (action.bodyText != null) {
            writer.doc(action.bodyText + "<br>");
        }
        writer.doc("<br>");

        // An id that differs from the current story's ID makes this step a jump to that story. The
        // branch ends with a "Go to other Story" line numbered as the next step, and the action's
        // link is not followed.
        String nextID = action.attrs.get("id");
        if (userStoryID != null && nextID != null && !userStoryID.equals(nextID)) {
            outTests(writer, action);
            writer.doc("<h3>" + docNumbers.getScenarioId() + "-" + (docNumbers.getStepNo() + 1) +
                    ". Go to other Story <a href=\"#sdoc_us_" + nextID + "\">[" + nextID + "]</a></h3>" +
                    "<br>");
            writer.test(null,
                    " #" + docNumbers.getScenarioId() + "-" + (docNumbers.getStepNo() + 1) +
                            ". Go to other Story [" + nextID + "]");
            return docNumbers.getScenarioNumber();
        }

        // Otherwise the action's link is followed into the next scene.
        return processNextScene(writer, isException, docNumbers, userStoryID, action, link, sceneInfos, stateDiagram);
    }

    /**
     * Works on a copy of sceneInfos, so scenes recorded on one path affect only that path's
     * descendants and a sibling branch can render the same scene again in full.
     */
    private static ScenarioNumber processNextScene(BufferedFileWriter writer, boolean isException, DocNumbers docNumbers,
            String userStoryID, SceneTag parentAction, Link link, Map<String, SceneInfo> sceneInfos, StateDiagram stateDiagram) {

        writer.setIsException(isException);
        Map<String, SceneInfo> nextSceneInfos = new HashMap<>();
        nextSceneInfos.putAll(sceneInfos);
        // Cloned so that updating with the action's link leaves the caller's link unchanged for
        // the remaining siblings.
        Link nextLink = link.clone();
        nextLink.update(parentAction.attrs.get("link"));
        if (nextLink.hasPath()) {
            String pathWithParams = nextLink.getFullPathWithParameters();
            // A path with parameters already reached on this path ends the branch with "Go back
            // to" the scenario-step where it was first shown, which keeps a cycle of screens from
            // recursing forever.
            if (nextSceneInfos.containsKey(pathWithParams)) {
                SceneInfo backInfo = nextSceneInfos.get(pathWithParams);
                outTests(writer, parentAction);

                writer.doc("<h3 style=\"display:inline-block;\">" + docNumbers.getScenarioId() + "-" +
                        (docNumbers.getStepNo() + 1) + ". Go back to" +
                        "</h3> <a href=\"#sdoc_scene_" + backInfo.id + "_" + backInfo.scenarioId + "_" +
                        backInfo.stepNo + "\">" +
                        backInfo.scenarioId + "-" + backInfo.stepNo + "</a><br><br>");

                writer.test(null,
                        " #" + docNumbers.getScenarioId() + "-" + (docNumbers.getStepNo() + 1) +
                                ". Go back to " +
                                backInfo.scenarioId + "-" + backInfo.stepNo);
                return docNumbers.getScenarioNumber();
            } else {
                // Stored with stepNo + 1, the same offset used for the step that follows the
                // current one, so the anchor of the scene's first step is the one "Go back to"
                // links point at.
                nextSceneInfos.put(pathWithParams,
                        new SceneInfo(userStoryID, docNumbers.getScenarioId(), (docNumbers.getStepNo() + 1)));
            }
        }

        Scene scene = XmlUtils.createScene(nextLink.getPhysicalFullPathWithoutParameters(), nextLink, link);
        // A link that yields no scene ends the branch with "End of Story", after the parent
        // action's remaining tests.
        if (scene == null) {
            outTests(writer, parentAction);
            writer.doc("<small style=\"color:gray;\">End of Story</small><br><br>");
            return docNumbers.getScenarioNumber();
        }

        // A scene without actions gets one empty action so its screen, notes and tests are still
        // written as a step.
        if (scene.actions.isEmpty()) {
            scene.actions.add(new SceneTag(null, null));
        }

        docNumbers.nextGeneration();
        int nth = 0;
        // The scenario number is passed along the siblings. Each child gets its own clone of the
        // parent's numbers but the latest scenario number, so the second branch numbers its
        // scenario after every scenario opened inside the first.
        ScenarioNumber scenarioNumber = docNumbers.getScenarioNumber();
        for (SceneTag action : scene.actions) {
            DocNumbers childDocNumbers = docNumbers.clone();
            childDocNumbers.setScenarioNumber(scenarioNumber);
            // Later siblings start a new scenario, so their step count restarts instead of
            // continuing the first branch's steps.
            if (nth > 0) {
                childDocNumbers.resetStepNo();
            }

            scenarioNumber = processAction(writer, isException, nth++, childDocNumbers, userStoryID,
                    scene, action, parentAction, nextLink, nextSceneInfos, stateDiagram);

            childDocNumbers.setScenarioNumber(scenarioNumber);
        }

        return scenarioNumber;
    }

    private static void outTests(BufferedFileWriter writer, SceneTag action) {
        outTests(writer, action, true);
    }

    /**
     * after=true writes tests with no insert attribute or any value other than "before";
     * after=false writes only insert="before", matched after trimming and ignoring case, so "
     * Before " counts as before.
     */
    private static void outTests(BufferedFileWriter writer, SceneTag action, boolean after) {
        for (SceneTag test : action.tests) {
            String insertValue = test.attrs.get("insert");
            boolean isAfter = insertValue == null || !"before".equalsIgnoreCase(insertValue.trim());
            if (after == isAfter) {
                writer.test(toStepClauseByGwt(StepClause.Then, test), "       ", test.bodyText);
            }
        }
    }

    /**
     * Scene-level tests have no insert attribute and are always written, as Then lines by default.
     */
    private static void outTests(BufferedFileWriter writer, Scene scene) {
        for (SceneTag test : scene.tests) {
            writer.test(toStepClauseByGwt(StepClause.Then, test), "       ", test.bodyText);
        }
    }

    /**
     * No gwt attribute gives the default and "false" gives null. Otherwise a case-insensitive
     * match on an enum constant's name decides, so " WHEN " gives When and an unknown word falls
     * back to the default.
     */
    private static StepClause toStepClauseByGwt(StepClause defaultValue, SceneTag tag) {
        String gwt = tag.attrs.get("gwt");
        if (gwt == null) {
            return defaultValue;
        }
        gwt = gwt.trim().toLowerCase();
        if ("false".equals(gwt)) {
            return null;
        }

        StepClause result = defaultValue;
        for (StepClause clause : StepClause.class.getEnumConstants()) {
            if (clause.toString().toLowerCase().equals(gwt)) {
                result = clause;
                break;
            }
        }
        return result;
    }

    /**
     * A null tag yields "". Each present attribute is appended with a leading space and its value
     * as it is.
     */
    private static String toAttributesString(SceneTag tag, String[] attrNames) {
        if (tag == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String attrName : attrNames) {
            String value = tag.attrs.get(attrName);
            if (value != null) {
                sb.append(" " + attrName + "=\"" + value + "\"");
            }
        }
        return sb.toString();
    }

    /**
     * A missing or blank id becomes "US" plus the index padded to two digits: 3 gives "US03", 12
     * gives "US12" and 123 gives "US123".
     */
    public static String toUserStoryID(SceneTag action, int nth) {
        String id = action.attrs.get("id");
        if (id == null || id.trim().length() == 0) {
            id = "US" + String.format("%02d", nth);
        }
        return id;
    }

    /**
     * Only links with rel="stylesheet" count. A local relative href is resolved against the root
     * scene's toBase, and a remote one is read over HTTP. Empty contents are skipped, so the
     * result is "" when nothing is inlined.
     */
    private static String generateStyleTags(Scene scene, String rootPath) {
        if (scene.links.isEmpty()) {
            return "";
        }

        String toBase = scene.link.getToBase();
        StringBuilder sb = new StringBuilder();
        for (SceneTag link : scene.links) {
            String rel = link.attrs.get("rel");
            if (!"stylesheet".equalsIgnoreCase(rel)) {
                continue;
            }

            String path = link.attrs.get("href");
            String style = null;
            if (FileUtils.isLocal(path)) {
                if (!FileUtils.isAbsolute(path)) {
                    path = toBase + path;
                }
                style = FileUtils.readFile(path, rootPath).trim();
            } else {
                style = FileUtils.readHttpContents(path, rootPath).trim();
            }

            if (style.length() > 0) {
                sb.append("<style>\n" + style + "\n</style>\n");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Defines window.Ralralia.insertHTML, which inserts the given HTML into every element matching
     * a selector string, or into the single element passed, at the given position or 'afterbegin'
     * by default.
     */
    private static String RALRALIA_SCRIPT = "<script>\n" +
            "window.Ralralia = {\n" +
            "  mode: 'ralralia',\n" +
            "  insertHTML: function(html, selectors, position) {\n" +
            "    if (!selectors) return;" +
            "    const tags = typeof selectors === 'string' ? document.querySelectorAll(selectors) : [selectors];" +
            "    if (!tags) return;\n" +
            "    for (let i=0; i<tags.length; i++) {\n" +
            "      tags[i].insertAdjacentHTML(position||'afterbegin', html);\n" +
            "    }\n" +
            "  }\n" +
            "};\n" +
            "</script>\n";

    /**
     * A src attribute takes precedence over an inline body. Files named ralralia*.js are skipped,
     * and RALRALIA_SCRIPT is inlined instead.
     */
    private static String generateScriptTags(Scene scene, String rootPath) {
        String toBase = scene.link.getToBase();
        // Because the builder starts with RALRALIA_SCRIPT, the result is never empty and the head
        // always receives that script.
        StringBuilder sb = new StringBuilder(RALRALIA_SCRIPT);
        for (SceneTag js : scene.scripts) {
            String script = null;
            String path = js.attrs.get("src");
            if (path != null) {
                if (FileUtils.isLocal(path)) {
                    if (!FileUtils.isAbsolute(path)) {
                        path = toBase + path;
                    }
                    // A local relative path is prefixed before the check, which looks only at the
                    // last path segment anyway.
                    if (isRalraliaJs(path)) {
                        continue;
                    }
                    script = FileUtils.readFile(path, rootPath).trim();
                } else {
                    if (isRalraliaJs(path)) {
                        continue;
                    }
                    script = FileUtils.readHttpContents(path, rootPath).trim();
                }
            } else if (js.bodyText != null) {
                script = js.bodyText.trim();
            }

            if (script != null && script.length() > 0) {
                sb.append("<script>\n" + script + "\n</script>\n");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Compares only the last path segment, lowercased, with backslashes normalised.
     * "C:\lib\Ralralia.min.js" matches; "lib/myralralia.js" does not.
     */
    private static boolean isRalraliaJs(String path) {
        if (path == null) {
            return false;
        }

        path = path.trim().toLowerCase().replace("\\", "/");
        int index = path.lastIndexOf("/");
        if (index > -1) {
            path = path.substring(index + 1);
        }
        return path.startsWith("ralralia") && path.endsWith(".js");
    }
}
