/*
 * Serves HTTP GET requests that walk the SIMA workspace model along the request path and reply
 * with the object, list or attribute value that the path reaches, as JSON. doGet splits the path
 * info on slashes and hands the segments to findModel, which takes turns with its reference-taking
 * overload: each segment names a structural feature of the current object, and for a many-valued
 * reference the next segment picks a child by index or by name. When the segments run out, the
 * current object or list is exported with JsonModelExporter, while an attribute segment ends the
 * walk with its value. Lookup failures raise SIMAStatusException, which doGet turns into a 400
 * response.
 */
package no.dranorix.ocean.sima.runtime.service.sima;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.marintek.sima.MOAO;
import no.marintek.sima.SIMAFactory;
import no.marintek.sima.SIMAWorkspace;
import no.marintek.sima.model.utility.ListUtils;
import no.marintek.sima.model.utility.SIMAStatusException;
import no.marintek.sima.utils.StringUtil;
import no.dranorix.ocean.sima.json.Document;
import no.dranorix.ocean.sima.json.io.JsonModelExporter;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

public class SIMAWorkspaceServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, String> properties = readProperties(req);
        String featureSpec = req.getPathInfo();
        try {
            // When there is no path info, nothing is written to the response.
            if (featureSpec != null) {
                // Cut off / at start
                SIMAWorkspace ws = SIMAFactory.eINSTANCE.getWorkspace();
                // substring(1) drops the leading slash, so "/lines/0/name" becomes ["lines", "0",
                // "name"], and a bare "/" yields one empty segment that findModel skips, sending
                // the workspace itself.
                String[] parts = featureSpec.substring(1).split("/");
                Iterator<String> segments = Arrays.asList(parts).iterator();
                findModel(ws, segments, resp, properties);
            }
        } catch (SIMAStatusException ex) {
            // SIMAStatusException is unchecked, since the reference overload throws it without
            // declaring it, so a failure at any depth of the recursion lands here as a 400 with
            // its message.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }
    }

    /**
     * getParameter returns only the first value, so a repeated query parameter keeps just its
     * first value in the map.
     */
    private Map<String, String> readProperties(HttpServletRequest req) {
        Map<String, String> properties = new HashMap<>();
        for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            properties.put(name, req.getParameter(name));
        }
        return properties;
    }

    private void findModel(MOAO parent, Iterator<String> segments, HttpServletResponse resp, Map<String, String> properties) throws SIMAStatusException {
        if (segments.hasNext()) {
            String featureName = segments.next();
            // Empty segments, from doubled or trailing slashes such as "a//b" or "a/", are skipped
            // without moving to another object.
            if (featureName.isEmpty()) {
                findModel(parent, segments, resp, properties);
            } else {
                EClass eClass = parent.eClass();
                EStructuralFeature feature = eClass.getEStructuralFeature(featureName);
                if (feature == null) {
                    throw new SIMAStatusException("Type " + eClass.getName() + " does not have feature " + featureName);
                }
                if (feature instanceof EReference) {
                    EReference reference = (EReference) feature;
                    findModel(parent, reference, segments, resp, properties);
                } else {
                    EAttribute attribute = (EAttribute) feature;
                    // An attribute ends the walk, and any segments left after it are ignored.
                    sendAttributeValue(parent, featureName, attribute, resp);
                }
            }
        } else {
            // The single object is wrapped in a one-element list so that it goes through the same
            // exporter path as a many-valued reference.
            List<MOAO> content = Arrays.asList(parent);
            send(content, resp);
        }
    }

    /**
     * The Document setter is chosen by comparing the attribute's data type by identity with
     * Ecore's EDouble, EInt and EBoolean. Any other type, such as a string or an enum, is turned
     * into its literal form by the factory of the package that owns the type.
     */
    private void sendAttributeValue(MOAO parent, String featureName, EAttribute attribute, HttpServletResponse resp) {
        Document doc = new Document();
        EDataType eDataType = attribute.getEAttributeType();
        if (attribute.isMany()) {

            if (eDataType == EcorePackage.eINSTANCE.getEDouble()) {
                List<Double> values = (List<Double>) parent.eGet(attribute);
                doc.setDoubles(featureName, values);
            } else if (eDataType == EcorePackage.eINSTANCE.getEInt()) {
                List<Integer> values = (List<Integer>) parent.eGet(attribute);
                doc.setInts(featureName, values);
            } else if (eDataType == EcorePackage.eINSTANCE.getEBoolean()) {
                List<Boolean> values = (List<Boolean>) parent.eGet(attribute);
                doc.setBooleans(featureName, values);
            } else {
                EFactory factory = eDataType.getEPackage().getEFactoryInstance();
                List<Object> values = (List<Object>) parent.eGet(attribute);
                List<String> sValues = ListUtils.map(values, (object) -> factory.convertToString(eDataType, object));
                doc.setStrings(featureName, sValues);
            }

        } else {
            if (eDataType == EcorePackage.eINSTANCE.getEDouble()) {
                Double value = (Double) parent.eGet(attribute);
                doc.setDouble(featureName, value);
            } else if (eDataType == EcorePackage.eINSTANCE.getEInt()) {
                doc.setInt(featureName, (Integer) parent.eGet(attribute));
            } else if (eDataType == EcorePackage.eINSTANCE.getEBoolean()) {
                doc.setBoolean(featureName, (Boolean) parent.eGet(attribute));
            } else {
                EFactory factory = eDataType.getEPackage().getEFactoryInstance();
                Object value = parent.eGet(attribute);
                doc.setString(featureName, factory.convertToString(eDataType, value));
            }
        }
        sendJson(resp, doc);
    }

    private void findModel(MOAO parent, EReference reference, Iterator<String> segments, HttpServletResponse resp, Map<String, String> properties) {
        if (reference.isMany()) {
            List<MOAO> children = (List<MOAO>) parent.eGet(reference);
            if (segments.hasNext()) {
                String featurePos = segments.next();
                // A segment that is not an integer is treated as a name. For example,
                // "lines/riser1" selects the first child whose "name" feature equals "riser1", so
                // with duplicate names the earliest child in the list wins.
                if (!StringUtil.isInteger(featurePos)) {
                    // See if can find based on name
                    EClass eClass = reference.getEReferenceType();

                    EStructuralFeature nameFeature = eClass.getEStructuralFeature("name");
                    if (nameFeature == null) {
                        String message = "Name " + featurePos + " given but type " + eClass.getName() + " does not have name";
                        throw new SIMAStatusException(message);
                    } else {
                        for (MOAO moao : children) {
                            String name = (String) moao.eGet(nameFeature);
                            // Calling equals on the segment rather than on the child's name keeps
                            // an unset name (null) from throwing.
                            if (featurePos.equals(name)) {
                                findModel(moao, segments, resp, properties);
                                return;
                            }
                        }
                        String message = "Name " + featurePos + " given but was not found in " + reference.getName();
                        throw new SIMAStatusException(message);
                    }
                    
                }
                
                // This line is reached only for integer segments, because the name branch either
                // recurses and returns or throws.
                int index = Integer.parseInt(featurePos);
                // With three children, only 0 to 2 pass, so "3" or "-1" is rejected as a 400
                // instead of failing inside the list's get.
                if (index < 0 || index >= children.size()) {
                    throw new SIMAStatusException("Index " + index + " is outside " + reference.getName());
                }
                MOAO moao = children.get(index);
                findModel(moao, segments, resp, properties);
            } else {
                // A many-valued reference with no further segment exports the whole list.
                send(children, resp);
            }
        } else {
            // A single-valued reference consumes no extra segment, so the next segment is read as
            // a feature of the referenced object.
            MOAO moao = (MOAO) parent.eGet(reference);
            if (moao == null) {
                throw new SIMAStatusException(reference.getName() + " is not set");
            }
            findModel(moao, segments, resp, properties);
        }
    }

    private void send(List<MOAO> content, HttpServletResponse resp) {
        JsonModelExporter exporter = new JsonModelExporter();
        Document document = exporter.toDocument(content, false);
        sendJson(resp, document);
    }

    private void sendJson(HttpServletResponse resp, Document document) {
        try {
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            PrintWriter out = resp.getWriter();
            out.print(document.toJson());
            out.flush();
        } catch (IOException ex) {
            // The IOException is wrapped as unchecked because the findModel chain does not declare
            // it. It is not caught by doGet's handler, so it does not become a 400.
            throw new IllegalStateException(ex);
        }
    }

}
