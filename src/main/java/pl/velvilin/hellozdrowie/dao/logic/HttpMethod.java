/*
 * HTTP verbs a Request can use; setHttpMethod maps null to GET.
 */
package pl.velvilin.hellozdrowie.dao.logic;

public enum HttpMethod {
  GET,
  POST,
  DELETE;
}
