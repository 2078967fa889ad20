/*
 * Turns the root scene's actions into a PlantUML use case diagram and returns it as an inline PNG
 * img tag. Each action becomes a use case "([ID] name)", linked to the actor in its role attribute
 * and to the actors named by its role child tags. Its include, extend and generalization
 * attributes are resolved through the usecaseNames map that StoryUtils built from the same actions
 * and IDs. PlantUML's SourceStringReader renders the text to image bytes, which are
 * Base64-encoded.
 */
package ralralia;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;

import net.sourceforge.plantuml.SourceStringReader;

public class UmlUtils {

    private UmlUtils() {
        // NOP
    }

    /**
     * The index starts at 1, as in StoryUtils, so generated IDs agree. For example, role "User",
     * id "US01" and name "Login" give the line ":User: --> ([US01] Login)".
     */
    public static String createUseCaseDiagram(Map<String, String> usecaseNames, Scene scene) {
        StringBuilder uml = new StringBuilder("@startuml\n");
        uml.append("left to right direction\n");
        int actionIdx = 1;
        for (SceneTag action : scene.actions) {
            String role = toRoleString(action.attrs.get("role"));
            role = role != null ? role + " --> " : "";
            String userStoryID = StoryUtils.toUserStoryID(action, actionIdx);
            userStoryID = "[" + userStoryID.trim() + "] ";
            String name = action.attrs.get("name");
            name = name != null && name.trim().length() > 0 ? (userStoryID + name.trim()) : userStoryID;
            name = normalizeUseCaseName(name);
            if (role.length() > 0) {
                uml.append(role + name + "\n");
            } else {
                uml.append(name + "\n");
            }
            for (SceneTag roleTag : action.roles) {
                String who = toRoleString(roleTag.bodyText);
                if (who == null) {
                    continue;
                }

                uml.append(who + " --> " + name + "\n");

                // An extend attribute on a role tag draws that actor as a specialisation of
                // another actor.
                String extend = roleTag.attrs.get("extend");
                if (extend != null && extend.trim().length() > 0) {
                    uml.append(who + " -|> " + ":" + extend.trim() + ":\n");
                }
            }

            appendAttrElements("include", usecaseNames, action, name, uml);
            appendAttrElements("extend", usecaseNames, action, name, uml);
            appendAttrElements("generalization", usecaseNames, action, name, uml);

            actionIdx++;
        }
        uml.append("@enduml\n");

        String base64 = generateImageData(uml.toString());
        return "<img src=\"data:image/png;base64," + base64 + "\">";
    }

    private static String toRoleString(String role) {
        // A blank role gives null; any other role is trimmed and wrapped in colons, the PlantUML
        // actor form.
        return role == null || role.trim().length() == 0 ? null : ":" + role.trim() + ":";
    }

    private static void appendAttrElements(String attrName, Map<String, String> usecaseNames, SceneTag action,
            String usecaseName, StringBuilder uml) {
        // IDs missing from usecaseNames give null, which normalizeUseCaseName turns into "", and
        // the blank check then skips them.
        String[] elements = toStringArray(action.attrs.get(attrName));
        for (String element : elements) {
            String includeTo = usecaseNames.get(element);
            includeTo = normalizeUseCaseName(includeTo);
            if (includeTo != null && includeTo.trim().length() != 0) {
                // Generalization is drawn as a solid "-|>" without a label. Include and extend are
                // drawn dotted with a stereotype, e.g. "([US01] Login) .> ([US02] Auth) :
                // <<include>>".
                String nodeType = attrName != "generalization" ? (" : <<" + attrName + ">>") : "";
                String arrow = (nodeType != "" ? " .> " : " -|> ");
                uml.append(usecaseName + arrow + includeTo + nodeType + "\n");
            }
        }
    }

    /**
     * Splits on commas, then trims and lowercases each part to match the usecaseNames keys; "US02,
     * us03" gives "us02" and "us03".
     */
    private static String[] toStringArray(String str) {
        if (str == null) {
            return new String[0];
        }
        String[] array = str.split(",");
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i] != null ? array[i].trim().toLowerCase() : "";
        }
        return array;
    }

    /**
     * Parentheses become numeric entities so they cannot end the "( )" use case early, and
     * newlines become a literal \n. "Log in (admin)" gives "(Log in &#40;admin&#41;)".
     */
    private static String normalizeUseCaseName(String name) {
        if (name == null || name.length() <= 0) {
            return "";
        }

        return "(" + XmlUtils.unescapeHtml(name.trim())
                .replace("\n", "\\n")
                .replace("(", "&#40;")
                .replace(")", "&#41;")
                + ")";
    }

    /**
     * A null source gives ""; any rendering failure is wrapped in a StoryException. Index 0 asks
     * for the first image of the source.
     */
    public static String generateImageData(String uml) {
        if (uml == null) {
            return "";
        }

        try {
            SourceStringReader reader = new SourceStringReader(uml);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            reader.outputImage(os, 0);
            byte[] data = os.toByteArray();
            return new String(Base64.getEncoder().encode(data), "UTF-8");
        } catch (Exception e) {
            throw new StoryException("Failed to generate IMG data.", e);
        }
    }
}
