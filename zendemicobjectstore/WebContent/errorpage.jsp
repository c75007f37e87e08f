<p>Error: <%= request.getAttribute("erst") %></p>
