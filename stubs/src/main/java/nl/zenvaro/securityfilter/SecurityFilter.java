// Stand-in for the sign-in library's SecurityFilter: the servlet container's own BASIC sign-in
// (a realm file of users) does the signing in, and this hands on its principal.
package nl.zenvaro.securityfilter;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilter
{
   /**
    * @return the principal the container signed in for this request, or null
    */
   public static Principal getLoggedInPrincipal(HttpServletRequest request)
   {
      return request.getUserPrincipal();
   }
}
